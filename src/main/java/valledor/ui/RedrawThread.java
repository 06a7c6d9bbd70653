/*
 * Steps the global zoom level through 0, 1 and 2 in a background thread and refreshes the font
 * slots. It then lays out the reader text again from the current line start, so reading goes on at
 * the same passage.
 */
package valledor.ui;

import valledor.ValleDor;

/**
 * 异步重排线程，切换字号等级后在后台线程重新排版阅读器文本
 *
 */
final class RedrawThread extends Thread {
	private final ReaderCanvas	canvas;
	
	RedrawThread(ReaderCanvas c) {
		canvas = c;
	}
	
	public final void run() {
		if(ValleDor.zoomLevel < 2) {
			ValleDor.zoomLevel++;
		} else {
			ValleDor.zoomLevel = 0;
		}
		Component.applyFontScheme(ValleDor.zoomLevel);
		int	offset = ReaderCanvas.getReader(canvas).currentLineStart();
		char[]	chars = ReaderCanvas.getReader(canvas).chars;
		ReaderCanvas.getReader(canvas).setText(chars, offset);
		ReaderCanvas.getReader(canvas).layout();
		ReaderCanvas.getReader(canvas).setDirty(true);
		ReaderCanvas.backFrom(canvas);
	}
}
