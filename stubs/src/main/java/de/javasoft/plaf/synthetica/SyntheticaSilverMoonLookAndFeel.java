/*
 * STAND-IN for the commercial Synthetica look and feel (Jyloo), which no package registry serves.
 * It is Swing's own Metal look and feel under Synthetica's class name, so the project's
 * UIManager.setLookAndFeel(new SyntheticaSilverMoonLookAndFeel()) calls run unchanged.
 */
package de.javasoft.plaf.synthetica;

import java.text.ParseException;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Looks like Metal rather than Synthetica's Silver Moon theme.
 */
public class SyntheticaSilverMoonLookAndFeel extends MetalLookAndFeel {

	public SyntheticaSilverMoonLookAndFeel() throws ParseException {
	}

	@Override
	public String getName() {
		return "SyntheticaSilverMoonLookAndFeel";
	}
}
