package midalor;

import com.geensoft.midalor.model.MidalorDirectory;
import com.geensoft.midalor.transfo.MidalorLib;
import com.geensoft.midalor.transfo.MidalorLibFactory;

import java.io.File;

/**
 * Configuration utilisée pour l'ouverture de fichier Midalor
 */
public class MidalorConfiguration {

    /** instance singleton*/
    private static MidalorConfiguration instance;

    /** Fabrique de librairie Midalor*/
    MidalorLibFactory libFactory=new MidalorLibFactory();

    /** librairie Midalor standard*/
    MidalorLib standardlib;

    /** librairie Midalor courante*/
    MidalorLib currentlib;


    /**
     * Return the singleton instance of the class.
     * Creates the instance if necessary
     * Thread safe.
     *
     * @return singelton instance of the class
     */
    public static MidalorConfiguration getInstance() {
        // The check and the creation share the class lock, so initialize finishes before any
        // caller can get the instance, and it runs only once.
        synchronized (MidalorConfiguration.class) {
            if (instance == null) {
                instance = new MidalorConfiguration();
                instance.initialize();
            }
        }
        return instance;
    }

    /**
     * Constructor - singleton.
     */
    private MidalorConfiguration() {
    }

    /**
     * First initialization.
     */
    private void initialize() {
        // If loading fails, the stack trace is printed and standardlib stays null. loadCurrentLib
        // then loads without it.
        try {
            standardlib =
                libFactory.loadLibrary(new File("C:/midalor_libs/MidalorStandardLibrary_v3.1_build4"),
                    new MidalorDirectory[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MidalorLibFactory getLibFactory() {
        return libFactory;
    }

    public MidalorLib getCurrentlib() {
        return currentlib;
    }

    public MidalorLib loadCurrentLib(File file) throws Exception {
        // The previous current library is unloaded before a new one is loaded, so currentlib only
        // ever holds the latest load, or null when that load failed.
        if (currentlib!=null){
            libFactory.unloadLibrary(currentlib);
            currentlib=null;
        }
        File folder=file;
        // A file path loads its parent directory, and a directory path is used as given.
        if (file.isFile()){
            folder=file.getParentFile();
        }
        currentlib=libFactory.loadLibrary(folder, standardlib == null ? new MidalorDirectory[0] : new MidalorDirectory[] { standardlib});
        return currentlib;
    }

}
