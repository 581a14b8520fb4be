/*
 * Drives the tech-support backup recovery wizard on the Swing thread. The project folder is
 * rebuilt with a current project.xml and one timestamped backup, and the project and backup are
 * chosen through the wizard's lists. The test then checks that the backup's text now sits in
 * project.xml and that the replaced file was kept under a before_revert_to name.
 */
package com.ixvitec.techsupport.backuprecovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** P1: the tech-support tool restores a project from one of its backups. */
class BackupRecoveryWizardTest {

	/**
	 * Minimal project XML in which only the comment text differs between copies, so file contents
	 * show which copy ended up where.
	 */
	private static String project(String title) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Project name=\"Restored\" version=\"900\">\n<Type name=\"photobook\" />\n"
				+ "<DescriptionSize w=\"792\" h=\"612\" />\n<!-- " + title + " -->\n</Project>\n";
	}

	/** The list a step shows in its scroll pane. */
	private static JList<?> listOf(JPanel step) {
		return (JList<?>) ((JScrollPane) step.getComponent(0)).getViewport().getView();
	}

	@Test
	void chosenBackupReplacesProjectXmlAndTheCurrentOneIsKept() throws Exception {
		File home = new File(Utilities.getProjectHomeDir("Restored"));
		// Deleting the folder first keeps the expected backup count of one independent of earlier
		// runs.
		FileUtils.deleteDirectory(home);
		home.mkdirs();
		Files.write(new File(home, "project.xml").toPath(), project("current").getBytes(StandardCharsets.UTF_8));
		// The date and time part of the file name is what the backup step lists, reformatted into
		// the label asserted below.
		File backup = new File(home, "project__2026-03-04__10-05__.xml");
		Files.write(backup.toPath(), project("backup of march").getBytes(StandardCharsets.UTF_8));

		// invokeAndWait runs the wizard on the event thread and returns only after both onNext
		// calls, so the file checks that follow see the finished restore.
		SwingUtilities.invokeAndWait(() -> {
			BackupRecoveryWizard wizard = new BackupRecoveryWizard();
			listOf(wizard.chooseProjectStep.getMainPanel()).setSelectedValue("Restored", false);
			wizard.onNext();
			assertEquals(1, wizard.chooseBackupStep.getExistingBackupsList("Restored").length);
			JList<?> backups = listOf(wizard.chooseBackupStep.getMainPanel());
			assertEquals("2026-03-04, 10:05", backups.getModel().getElementAt(0).toString());
			backups.setSelectedIndex(0);
			wizard.onNext();
		});

		assertEquals(project("backup of march"), new String(Files.readAllBytes(new File(home, "project.xml").toPath()), StandardCharsets.UTF_8));
		File[] kept = home.listFiles((dir, name) -> name.contains("__before_revert_to____2026-03-04__10-05__"));
		assertEquals(1, kept.length);
		assertTrue(new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8).contains("current"));
	}
}
