/*
 * Holds the model, composition and class an editor is opened with, fixed at construction, and
 * derives the name and tool tip from them. exists returns false and getPersistable null, so the
 * workbench neither lists this input among recent files nor restores it on restart.
 */
package midalor.ui.editor;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensoft.ab.simulink30.gpmodeller.GMModel;
import com.geensoft.midalor.model.MBaseClass;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the Midalor editor: the GM model of a Modelica class, the composition it belongs to and
 * the class itself.
 */
public class MoEditorInput implements IEditorInput
{
	private final GMModel model;
	private final CompositionType composition;
	private final MBaseClass baseClass;

	public MoEditorInput(GMModel model, CompositionType composition, MBaseClass baseClass)
	{
		this.model = model;
		this.composition = composition;
		this.baseClass = baseClass;
	}

	public GMModel getModel()
	{
		return model;
	}

	public MBaseClass getBaseClass()
	{
		return baseClass;
	}

	public String getName()
	{
		return baseClass.getQualifiedName();
	}

	public String getToolTipText()
	{
		// The composition must not be null here; for example "Compo: P.Top".
		return composition.getShortName() + ": " + getName();
	}

	public boolean exists()
	{
		return false;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

	public IPersistableElement getPersistable()
	{
		return null;
	}

	public <T> T getAdapter(Class<T> adapter)
	{
		// No adapter is offered for any type.
		return null;
	}
}
