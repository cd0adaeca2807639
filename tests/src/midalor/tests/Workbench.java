/*
 * Provides the shared fixtures for the UI tests: it writes a small Modelica library into a fresh
 * temporary folder, answers the model chooser dialog from a timer, and drives the real attach
 * action so that an editor opens on the chosen class. attach arms the chooser answer before it
 * calls openMidalor, because the timer can only fire from the event loop that runs while the
 * dialog is open. The widget helpers walk the control tree depth first from a shell or control,
 * matching on label text or button data.
 */
package midalor.tests;

import autosar3x.swcomponent.composition.CompositionType;

import com.geensys.host.HostModel;

import java.io.File;
import java.nio.file.Files;

import midalor.ui.MidalorActions;
import midalor.ui.editor.ABMidalorEditor;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

/**
 * What the workbench tests share: a small Modelica library, the answer to the model chooser, and
 * the attachment of a model from the chosen file.
 */
public class Workbench
{
	/**
	 * Plant holds s1 (a Stage), grp (a Group wrapping the Stage st) and out (a Gain), and only
	 * s1.y is connected to out.u; Stage chains u through g1 (k=2) and g2 to y. The trailing empty
	 * string makes the joined text end with a newline.
	 */
	public static final String LIB = String.join("\n",
			"package Lib",
			"  connector RealInput = input Real;",
			"  connector RealOutput = output Real;",
			"  block Gain",
			"    parameter Real k = 1;",
			"    RealInput u annotation(Placement(transformation(extent={{-120,-10},{-100,10}})));",
			"    RealOutput y annotation(Placement(transformation(extent={{100,-10},{120,10}})));",
			"  equation",
			"    y = k * u;",
			"  end Gain;",
			"  model Stage",
			"    RealInput u annotation(Placement(transformation(extent={{-120,-10},{-100,10}})));",
			"    RealOutput y annotation(Placement(transformation(extent={{100,-10},{120,10}})));",
			"    Gain g1(k=2) annotation(Placement(transformation(extent={{-60,-10},{-40,10}})));",
			"    Gain g2 annotation(Placement(transformation(extent={{40,-10},{60,10}})));",
			"  equation",
			"    connect(u, g1.u) annotation(Line(points={{-110,0},{-60,0}}));",
			"    connect(g1.y, g2.u) annotation(Line(points={{-40,0},{40,0}}));",
			"    connect(g2.y, y) annotation(Line(points={{60,0},{110,0}}));",
			"  end Stage;",
			"  model Group",
			"    Stage st annotation(Placement(transformation(extent={{-20,-20},{20,20}})));",
			"  end Group;",
			"  model Plant",
			"    Stage s1 annotation(Placement(transformation(extent={{-80,-20},{-40,20}})));",
			"    Group grp annotation(Placement(transformation(extent={{-20,-20},{20,20}})));",
			"    Gain out annotation(Placement(transformation(extent={{40,-10},{60,10}})));",
			"  equation",
			"    connect(s1.y, out.u) annotation(Line(points={{-40,0},{40,0}}));",
			"  end Plant;",
			"end Lib;", "");

	/** Writes the library into a new folder and returns the path of its .mo file. */
	public static String writeLibrary() throws Exception
	{
		// Each call makes its own folder, so tests never share or overwrite one another's library
		// file; the file is named Lib.mo after the package it holds.
		File dir = Files.createTempDirectory("midalor").toFile();
		File mo = new File(dir, "Lib.mo");
		Files.writeString(mo.toPath(), LIB);
		return mo.getPath();
	}

	/**
	 * Tests use this host composition both as the subject of attach and as the place where the
	 * attached file and class are stored.
	 */
	public static CompositionType composition() throws Exception
	{
		return HostModel.getComposition();
	}

	/**
	 * Answers the next "Choose a model..." dialog as a user would: checks the class of that name
	 * and presses OK, or presses Cancel when the name is null.
	 */
	public static void answerChooser(final String qualifiedName)
	{
		// Display.getCurrent is only non-null on the UI thread, so this must be called from the
		// test's UI thread.
		final Display display = Display.getCurrent();
		display.timerExec(100, new Runnable()
		{
			public void run()
			{
				for (Shell shell : display.getShells())
				{
					// The dialog is recognised by three tests: it is visible, it has a JFace
					// Window as its shell data, and its first label reads "Choose a model...".
					// Passing null as the check means no table row is ticked in this pass.
					if (shell.isVisible() && shell.getData() instanceof Window && "Choose a model...".equals(find(shell, null)))
					{
						// The second pass ticks the row whose text equals the name; with a null
						// name nothing matches.
						find(shell, qualifiedName);
						// A null name means the dialog is cancelled instead of confirmed, which is
						// how the tests simulate a user backing out.
						press(shell, qualifiedName == null ? IDialogConstants.CANCEL_ID : IDialogConstants.OK_ID);
						return;
					}
				}
				// No chooser is open yet, so the same runnable polls again in 100 ms; it keeps
				// doing so until a matching dialog appears.
				display.timerExec(100, this);
			}
		});
	}

	/** Returns the text of the first label found, checking the table item named on the way. */
	private static String find(Control control, String check)
	{
		// The walk always visits every child, even after a label is found, so that every table
		// under the control gets its checking pass. text keeps the first label met in depth-first
		// order.
		String text = null;
		if (control instanceof Table)
			for (TableItem item : ((Table) control).getItems())
				if (item.getText().equals(check))
					item.setChecked(true);
		if (control instanceof org.eclipse.swt.widgets.Label)
			text = ((org.eclipse.swt.widgets.Label) control).getText();
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
			{
				String found = find(child, check);
				text = text == null ? found : text;
			}
		return text;
	}

	/**
	 * Finds the first button, depth first, whose data equals the dialog id and sends it Selection
	 * directly, so its listeners run synchronously; returning true stops the search at that
	 * button.
	 */
	private static boolean press(Control control, int id)
	{
		if (control instanceof Button && Integer.valueOf(id).equals(control.getData()))
		{
			control.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				if (press(child, id))
					return true;
		return false;
	}

	/** Attaches a model from the point where the file is chosen, as Browse calls it. */
	public static ABMidalorEditor attach(String moFile, String qualifiedName) throws Exception
	{
		answerChooser(qualifiedName);
		new MidalorActions().openMidalor(composition(), moFile, null, true, null);
		// Relies on openMidalor having made the new editor the active one on the active page.
		return (ABMidalorEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	/** The tool item of that label under the control. */
	public static ToolItem toolItem(Control control, String label)
	{
		// Matches on the item text and returns the first hit, depth first. null means no such
		// item, which the tests use to assert that an action is absent.
		if (control instanceof ToolBar)
			for (ToolItem item : ((ToolBar) control).getItems())
				if (label.equals(item.getText()))
					return item;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
			{
				ToolItem item = toolItem(child, label);
				if (item != null)
					return item;
			}
		return null;
	}
}
