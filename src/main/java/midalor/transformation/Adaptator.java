package midalor.transformation;

import com.geensoft.ab.simulink30.gpmodeller.Direction;

import gmmodel.GMInstance;
import gmmodel.GMInstancePort;
import gmmodel.GMLink;
import gmmodel.GMModel;
import gmmodel.GMPort;
import gmmodel.GMProperty;

import java.util.HashMap;

/**
 * Classe utilisée pour transformer un modele midalor en un modele simulink 3.0
 *
 */
public class Adaptator {
    // map vers GM
    /** map contenant le mapping entre Modele UML et Modele GM*/
    private HashMap<GMModel, com.geensoft.ab.simulink30.gpmodeller.GMModel> mapModels =
        new HashMap<GMModel, com.geensoft.ab.simulink30.gpmodeller.GMModel>();

    /** map contenant le mapping entre Propriete UML et Propriete GM*/
    private HashMap<GMProperty, com.geensoft.ab.simulink30.gpmodeller.GMProperty> mapProperties =
        new HashMap<GMProperty, com.geensoft.ab.simulink30.gpmodeller.GMProperty>();

    /** map contenant le mapping entre Lien UML et Lien GM*/
    private HashMap<GMLink, com.geensoft.ab.simulink30.gpmodeller.GMLink> mapLinks =
        new HashMap<GMLink, com.geensoft.ab.simulink30.gpmodeller.GMLink>();

    /** map contenant le mapping entre Interface UML et Interface GM*/
    private HashMap<GMPort, com.geensoft.ab.simulink30.gpmodeller.GMPort> mapPorts =
        new HashMap<GMPort, com.geensoft.ab.simulink30.gpmodeller.GMPort>();

    /** map contenant le mapping entre Instance UML et Instance GM*/
    private HashMap<GMInstance, com.geensoft.ab.simulink30.gpmodeller.GMInstance> mapInstances =
        new HashMap<GMInstance, com.geensoft.ab.simulink30.gpmodeller.GMInstance>();

    /** map contenant le mapping entre Interface d'instance UML et Interface d'instance GM*/
    private HashMap<GMInstancePort, com.geensoft.ab.simulink30.gpmodeller.GMInstancePort> mapInstancePorts =
        new HashMap<GMInstancePort, com.geensoft.ab.simulink30.gpmodeller.GMInstancePort>();

    /**
     * Constructeur
     */
    public Adaptator() {
    }

    /**
     * Conversion d'un modele UML en modele GM.
     * Si un modèle a déjà été converti il est renvoyé dans l'état de la premire conversion.
     * <br>Si ce n'est pas le cas, le modèle est recursivement parcouru (sous-modèles, interfaces, liens, instances,
     * proprietes) et converti.
     * @input origin modèle UML à convertir
     * @return modele GM successeur du modèle UML
     */
    public com.geensoft.ab.simulink30.gpmodeller.GMModel transform(GMModel origin) {
        // The maps live as long as this Adaptator, so repeated calls return the same target object
        // for an origin already seen. Later changes to that origin are not picked up. Use a new
        // Adaptator for a fresh conversion.
        com.geensoft.ab.simulink30.gpmodeller.GMModel target = mapModels.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMModel();
        // The target goes into the map before any recursive conversion. Children that point back
        // (a port's model, an instance's father model) then find it, which stops the recursion.
        // For example, with model M owning port P where P.getGmmodel() is M: transform(M) maps M
        // to M2, and transform(P) calls transform(M), which returns M2 from the map. Moving this
        // put after the loops would recurse forever.
        mapModels.put(origin, target);

        target.setName(origin.getName());
        GMModel top = origin.getTopModel();
        // The top model and the unique instance may be null and are then left unset.
        if (top != null) {
            target.setTopModel(transform(top));
        }

        GMInstance uniq = origin.getUniqInstance();
        if (uniq != null) {
            target.setUniqInstance(transform(uniq));
        }

        for (GMPort p : origin.getPorts()) {
            target.getPorts().add(transform(p));
        }

        for (GMLink l : origin.getLinks()) {
            target.getLinks().add(transform(l));
        }

        for (GMInstance inst : origin.getInstances()) {
            target.getInstances().add(transform(inst));
        }

        for (GMProperty p : origin.getProperties()) {
            target.getProperties().add(transform(p));
        }

        return target;
    }

    /**
     * Conversion d'un propriète UML en propriète GM.
     * Si une propriété a déjà été convertie elle est renvoyée dans l'état de la premire conversion.
     * Sinon la nouvelle propriété est convertie.
     * @input origin Propriété UML à convertir
     * @return Propriété GM successeur de la propiété UML
     */
    private com.geensoft.ab.simulink30.gpmodeller.GMProperty transform(GMProperty origin) {
        com.geensoft.ab.simulink30.gpmodeller.GMProperty target = mapProperties.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMProperty();
        mapProperties.put(origin, target);

        target.setName(origin.getName());
        target.setValue(origin.getValue());

        return target;
    }

    /**
     * Conversion d'un lien UML en lien GM.
     * Si un lien a déjà été converti il est renvoyé dans l'état de la premire conversion.
     * Sinon le nouveau lien est converti.
     * @input origin Lien UML à convertir
     * @return Lien GM successeur de la propiété UML
     */
    private com.geensoft.ab.simulink30.gpmodeller.GMLink transform(GMLink origin) {
        com.geensoft.ab.simulink30.gpmodeller.GMLink target = mapLinks.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMLink();
        // The link is registered before its ports are converted, so a port reached again through
        // other paths maps to the same target.
        mapLinks.put(origin, target);

        target.setName(origin.getName());

        // The destination and source ports go through the shared instance-port map. A port used by
        // several links therefore becomes a single target object.
        target.setDestPort(transform(origin.getDestPort()));
        target.setSrcPort(transform(origin.getSrcPort()));
        for (GMProperty p : origin.getProperties()) {
            target.getProperties().add(transform(p));
        }

        return target;
    }

    /**
     * Conversion d'une interface d'instance UML en interface d'instance GM.
     * Si ue interface d'instance a déjà été converti elle est renvoyée dans l'état de la premire conversion.
     * Sinon la nouvelle interface d'instance est convertie.
     * @input origin Interface d'instance UML à convertir
     * @return Interface d'instance GM successeur de la propiété UML
     */
    private com.geensoft.ab.simulink30.gpmodeller.GMInstancePort transform(GMInstancePort origin) {
        com.geensoft.ab.simulink30.gpmodeller.GMInstancePort target = mapInstancePorts.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMInstancePort();
        // This is registered before the instance is converted, because transform(GMInstance)
        // converts its ports and they lead back here.
        mapInstancePorts.put(origin, target);

        target.setName(origin.getName());
        target.setDirection(transform(origin.getDirection()));
        target.setGmport(transform(origin.getGmport()));
        target.setInstance(transform(origin.getInstance()));

        for (GMProperty p : origin.getProperties()) {
            target.getProperties().add(transform(p));
        }

        return target;
    }

    /**
     * Conversion d'une interface UML en interface GM.
     * Si une interface a déjà été converti elle est renvoyée dans l'état de la premire conversion.
     * Sinon la nouvelle interface est convertie.
     * @input origin Interface UML à convertir
     * @return Interface GM successeur de la propiété UML
     */
    private com.geensoft.ab.simulink30.gpmodeller.GMPort transform(GMPort origin) {
        com.geensoft.ab.simulink30.gpmodeller.GMPort target = mapPorts.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMPort();
        // This is registered before the model is converted, because transform(GMModel) converts
        // its ports, which lead back here.
        mapPorts.put(origin, target);

        target.setName(origin.getName());
        target.setDirection(transform(origin.getDirection()));
        target.setGmmodel(transform(origin.getGmmodel()));
        target.setType(origin.getType());

        for (GMProperty p : origin.getProperties()) {
            target.getProperties().add(transform(p));
        }

        return target;
    }

    /**
     * Conversion d'une instance UML en instance GM.
     * Si une instance a déjà été converti elle est renvoyée dans l'état de la premire conversion.
     * Sinon la nouvelle instance est convertie.
     * @input origin Instance UML à convertir
     * @return Instnace GM successeur de la propiété UML
     */
    private com.geensoft.ab.simulink30.gpmodeller.GMInstance transform(GMInstance origin) {
        com.geensoft.ab.simulink30.gpmodeller.GMInstance target = mapInstances.get(origin);
        if (target != null) {
            return target;
        }

        target = new com.geensoft.ab.simulink30.gpmodeller.GMInstance();
        // This is registered before the father model and the instance ports are converted, because
        // both can lead back to this instance.
        mapInstances.put(origin, target);

        target.setName(origin.getName());

        target.setFatherModel(transform(origin.getFatherModel()));
        target.setGmmodel(transform(origin.getGmmodel()));
        for (GMInstancePort p : origin.getPorts()) {
            target.getPorts().add(transform(p));
        }

        for (GMProperty p : origin.getProperties()) {
            target.getProperties().add(transform(p));
        }

        return target;
    }

    /**
     * Conversion d'une directionUML en direction GM.
     * @input direction direction UML à convertir
     * @return direction GM successeur de la direction UML
     */
    private Direction transform(gmmodel.Direction direction) {
        // Directions are compared by reference. Anything other than IN or OUT, including null,
        // becomes OTHER.
        if (direction == gmmodel.Direction.IN) {
            return Direction.IN;
        }

        if (direction == gmmodel.Direction.OUT) {
            return Direction.OUT;
        }

        // gmmodel.Direction.OTHER
        return Direction.OTHER;
    }
}
