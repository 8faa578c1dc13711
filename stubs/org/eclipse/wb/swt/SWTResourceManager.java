/*
 * Stand-in for the resource helper that WindowBuilder generates into a project; no registry
 * serves it. It holds only the member that this program calls.
 */
package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	/**
	 * The system colour of the current display, such as SWT.COLOR_RED.
	 */
	public static Color getColor(int systemColorID) {
		Display display = Display.getCurrent();
		return display.getSystemColor(systemColorID);
	}
}
