/*
 * Displays a char array as wrapped lines in a fixed viewport, scrolled by keys, touch or a smooth
 * auto-scroll. setText wraps the text into parallel arrays of line start offsets and lengths, and
 * currentLine is the top line drawn. takeCommand is called repeatedly; on each call auto-scroll
 * shifts the text up by scrollStep pixels and moves to the next line once the shift passes the
 * font height, and hold-scroll moves one line. onTick receives a key-state bitmask and compares it
 * with lastKeys to tell new presses from held keys. progressPercent and seekPercent turn the
 * position into a character-based percentage and back.
 */
package valledor.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.text.LineWrapper;
import valledor.ValleDor;

public class TextViewer extends Component
{

	char[] chars;
	/**
	 * lineStarts[i] is the offset of line i in chars and lineLengths[i] its length; both arrays
	 * have one entry per wrapped line.
	 */
	private int[] lineStarts;
	private int[] lineLengths;
	int currentLine;
	private int textX;
	private int charsPerLine;
	int linesPerPage;
	private int scrollZoneWidth;
	private int scrollZoneTop;
	private int scrollZoneBottom;
	private Font font;
	private int lastKeys;
	boolean autoScrolling;
	/**
	 * Pixels the text is shifted up during auto-scroll, from 0 up to about one font height.
	 */
	private int subLineOffset;
	/**
	 * Pixels added per takeCommand call while auto-scrolling, kept between 1 and the font height.
	 */
	private int scrollStep = 1;
	private int dragState;
	private int lastX;
	private int lastY;
	private int dragDx;
	private int dragDy;
	private boolean holdScroll;
	private int holdDirection;
	int savedLine;
	boolean hasSavedLine;

	public TextViewer(int width, int height)
	{
		super(0, width, height);
	}

	public final int lineCount()
	{
		return this.lineLengths != null ? this.lineLengths.length : 0;
	}

	public final int charCount()
	{
		return this.chars != null ? this.chars.length : 0;
	}

	public final int currentLineStart()
	{
		return this.lineStarts[this.currentLine];
	}

	public final String currentLineText()
	{
		return (this.chars == null || this.lineLengths == null || this.currentLine < 0 || this.currentLine >= this.lineLengths.length) ? "" : new String(this.chars, this.lineStarts[this.currentLine], this.lineLengths[this.currentLine]);
	}

	public final int progressPercent()
	{
		// Based on the top line's start offset: a top line starting at 2500 in 10000 chars gives
		// 25.
		return this.lineStarts != null && this.chars.length > 0 ? 100 * this.lineStarts[this.currentLine] / this.chars.length : 0;
	}

	public final void restoreSavedLine()
	{
		if (this.hasSavedLine)
		{
			this.currentLine = this.savedLine;
			this.hasSavedLine = false;
			setDirty(true);
		}
	}

	public final void seekPercent(int percent)
	{
		if (this.chars != null)
		{
			if (percent < 0) percent = 0;
			// Inverse of progressPercent: 25 of 10000 chars gives offset 2500 and the line that
			// contains it; 100 or more gives the last page.
			this.currentLine = lineForOffset(this.chars.length * percent / 100);
			setDirty(true);
		}
	}

	private int lineForOffset(int offset)
	{
		if (lineStarts == null || lineLengths == null)
			return 0;
		if (offset == 0)
			return 0;
		// At or past the end, the view starts one page before the last line: 100 lines with 20 per
		// page give 80, and fewer lines than a page give 0.
		if (offset >= chars.length)
			return lineStarts.length - linesPerPage < 0 ? 0 : lineStarts.length - linesPerPage;
		for (int i=0; i<lineStarts.length; i++)
		{
			if (offset >= lineStarts[i] && offset < lineStarts[i] + lineLengths[i])
			{
				// Clamped the same way, so a late offset still fills the whole page.
				if (i > lineStarts.length - linesPerPage)
					return lineStarts.length - linesPerPage < 0 ? 0 : lineStarts.length - linesPerPage;
				return i;
			}
		}
		return 0;
	}

	public final void setText(char[] chars, int offset)
	{
		// FIRE still held from the screen that chose this text is no new press
		this.lastKeys = GameCanvas.FIRE_PRESSED;
		if (chars != null)
		{
			this.chars = chars;
			// Wrapped two pixels narrower than the component, keeping text clear of the rightmost
			// column, where drawText draws the progress bar.
			this.lineLengths = LineWrapper.wrapLines(this.chars, ValleDor.textLangIndex, Component.getFont(0), this.width - 2);
			this.lineStarts = LineWrapper.lengthsToOffsets(lineLengths);
			// Replaced only after wrapping, so LineWrapper still sees the line breaks, while
			// drawChars later draws spaces.
			for (int i = 0; i < this.chars.length; i++)
			{
				if (this.chars[i] == '\n' || this.chars[i] == '\r')
					this.chars[i] = ' ';
			}
			// Computed here as well as in layout because lineForOffset needs it before layout
			// runs.
			linesPerPage = height / Component.getFont(0).getHeight();
			this.currentLine = lineForOffset(offset);
			setDirty(true);
		}
		else
		{
			this.chars = null;
			lineStarts = null;
			lineLengths = null;
			currentLine = 0;
		}
	}

	public final void prevLine()
	{
		if (this.currentLine > 0) this.currentLine -= 1;
	}

	public final void nextLine()
	{
		// Stops once the last line is at the bottom of the page: with 100 lines and 20 per page
		// currentLine tops out at 80.
		if (this.currentLine + this.linesPerPage < this.lineStarts.length) this.currentLine += 1;
	}

	public final void prevPage()
	{
		if (this.currentLine - this.linesPerPage >= 0)
			this.currentLine -= this.linesPerPage;
		else this.currentLine = 0;
	}

	public final void nextPage()
	{
		if (this.currentLine + this.linesPerPage < this.lineStarts.length)
			this.currentLine += this.linesPerPage;
	}

	public final void clearText()
	{
		setText(null, 0);
		resetDrag();
	}

	private void resetDrag()
	{
		this.dragState = -1;
		this.lastX = 0;
		this.lastY = 0;
		this.dragDx = 0;
		this.dragDy = 0;
	}

	final void adjustScrollStep(int y)
	{
		// A tap in the upper half slows the auto-scroll, one in the lower half speeds it up.
		if (y < this.top + this.height / 2)
		{
			if (this.scrollStep > 1) this.scrollStep -= 1;
		}
		else if (this.scrollStep < Component.getFont(0).getHeight()) this.scrollStep += 1;
	}

	public void layout()
	{
		this.savedLine = 0;
		this.hasSavedLine = false;
		if (this.chars != null)
		{
			this.font = Component.getFont(0);
			if (ValleDor.textLangIndex > 0)
			{
				this.charsPerLine = (this.width - 2) / this.font.charWidth(LineWrapper.EMPTY_CHAR);
				// For textLangIndex above 0, text is laid out in fixed-width cells and centered:
				// width 240 and cell width 7 give 34 cells and a margin of (240 - 238) / 2 = 1.
				this.textX = 0 + (this.width - this.charsPerLine * this.font.charWidth(LineWrapper.EMPTY_CHAR)) / 2;
			}
			else this.textX = 0;
			this.linesPerPage = this.height / this.font.getHeight();
			// The left and right fifths across the middle half of the height are the zones where a
			// drag turns a page.
			this.scrollZoneWidth = this.width / 5;
			this.scrollZoneTop = this.top + this.height / 4;
			this.scrollZoneBottom = this.top + this.height / 4 * 3;
			setDirty(true);
		}
	}

	public int takeCommand()
	{
		if (this.autoScrolling)
		{
			this.subLineOffset += this.scrollStep;
			// With font height 16 and step 3 the shift reaches 18 after six calls, then resets and
			// moves one line; it stops by itself when the last page is reached.
			if (this.subLineOffset > Component.getFont(0).getHeight())
			{
				this.subLineOffset = 0;
				nextLine();
				if (this.currentLine + this.linesPerPage >= this.lineStarts.length)
				{
					this.autoScrolling = false;
					this.subLineOffset = 0;
				}
			}
			setDirty(true);
		}
		else if (this.holdScroll)
		{
			if (this.holdDirection == 0) prevLine();
			else if (this.holdDirection == 1) nextLine();
			setDirty(true);
		}
		return super.takeCommand();
	}

	public void onTick(int keysState)
	{
		if (this.autoScrolling)
		{
			// While auto-scrolling only new presses count: UP slows down, DOWN speeds up, FIRE
			// stops.
			if (keysState != this.lastKeys && (keysState & 1 << Canvas.UP) != 0)
			{
				if (this.scrollStep > 1) this.scrollStep -= 1;
			}
			else if (keysState != this.lastKeys && (keysState & 1 << Canvas.DOWN) != 0)
			{
				if (this.scrollStep < Component.getFont(0).getHeight()) this.scrollStep += 1;
			}
			else if (keysState != this.lastKeys && (keysState & GameCanvas.FIRE_PRESSED) != 0)
			{
				this.autoScrolling = false;
				setDirty(true);
			}
		}
		else if ((keysState & 1 << Canvas.UP) != 0)
		{
			// UP and DOWN repeat on every tick while held; LEFT, RIGHT and FIRE act only on a new
			// press.
			if (this.subLineOffset > 0) this.subLineOffset = 0;
			else prevLine();
			setDirty(true);
		}
		else if ((keysState & 1 << Canvas.DOWN) != 0)
		{
			nextLine();
			if (this.subLineOffset > 0) this.subLineOffset = 0;
			setDirty(true);
		}
		else if (keysState != this.lastKeys && (keysState & 1 << Canvas.LEFT) != 0)
		{
			prevPage();
			setDirty(true);
		}
		else if (keysState != this.lastKeys && (keysState & 1 << Canvas.RIGHT) != 0)
		{
			nextPage();
			setDirty(true);
		}
		else if (keysState != this.lastKeys && (keysState & GameCanvas.FIRE_PRESSED) != 0)
		{
			this.autoScrolling = true;
			setDirty(true);
		}
		this.lastKeys = keysState;
	}

	public void onPointerPressed(int x, int y)
	{
		// During auto-scroll or in motion touch mode a press only records the drag start;
		// side-zone presses return before that; any other tap moves one line, up or down by screen
		// half, and starts hold-scrolling.
		if (this.autoScrolling || (ValleDor.touchScrollMode != 0 && ValleDor.hasPointerMotion)) { }
		else if (x < 0 + this.scrollZoneWidth && y > this.scrollZoneTop && y < this.scrollZoneBottom)
		{
			return;
		}
		else if (x > 0 + this.width - this.scrollZoneWidth && y > this.scrollZoneTop && y < this.scrollZoneBottom)
		{
			return;
		}
		else if (y < 0 + this.height / 2)
		{
			if (subLineOffset > 0) subLineOffset = 0;
			else prevLine();
			holdScroll = true;
			holdDirection = 0;
		}
		else
		{
			nextLine();
			if (this.subLineOffset > 0) subLineOffset = 0;
			holdScroll = true;
			holdDirection = 1;
		}
		this.dragState = 1;
		this.lastX = x;
		this.lastY = y;
		this.dragDx = 0;
		this.dragDy = 0;
	}

	public void onPointerDragged(int x, int y)
	{
		// In motion touch mode each drag event is handled as a release step, so a swipe is added
		// up piece by piece.
		if ((ValleDor.touchScrollMode != 0 && ValleDor.hasPointerMotion)) { onPointerReleased(x, y); return; }
		else
		{
			holdScroll = false;
			if (x < 0 + this.scrollZoneWidth && y > this.scrollZoneTop && y < this.scrollZoneBottom)
			{
				prevPage();
			}
			else if (x > 0 + this.width - this.scrollZoneWidth && y > this.scrollZoneTop && y < this.scrollZoneBottom)
			{
				nextPage();
			}
		}
		this.dragDx = 0;
		this.dragDy = 0;
		this.lastX = x;
		this.lastY = y;
	}

	public void onPointerReleased(int x, int y)
	{
		this.holdScroll = false;
		if (this.autoScrolling || ValleDor.touchScrollMode != 1) return;
		int dx = x - this.lastX;
		int dy = y - this.lastY;
		// The larger axis of movement wins: a horizontal drag of more than a third of the width
		// turns a page, rightward forward; a vertical drag of more than a font height moves one
		// line, downward back.
		if (Math.abs(dx) > Math.abs(dy))
		{
			this.dragDx += dx;
			if (this.dragState == 0) { }
			else if (this.dragDx > this.width / 3)
			{
				nextPage();
				this.dragDx = 0;
			}
			else if (this.dragDx < -this.width / 3)
			{
				prevPage();
				this.dragDx = 0;
			}
		}
		else
		{
			this.dragDy += dy;
			if (dy > 0)
			{
				if (this.dragDy > this.font.getHeight())
				{
					if (this.subLineOffset > 0)
						this.subLineOffset = 0;
					else prevLine();
					this.dragDy = 0;
				}
			}
			else if (this.dragDy < -this.font.getHeight())
			{
				nextLine();
				if (this.subLineOffset > 0)
					this.subLineOffset = 0;
				this.dragDy = 0;
			}
		}
		this.lastX = x;
		this.lastY = y;
		setDirty(true);
	}

	final void drawBackground(Graphics g)
	{
		g.setColor(Component.getColor(0));
		g.fillRect(0, this.top, this.width, this.height);
	}

	final void drawText(Graphics g)
	{
		int i = 0;
		g.setFont(this.font);
		g.setColor(Component.getColor(1));
		for (; this.currentLine + i < this.lineStarts.length && i < this.linesPerPage + 2; i += 1)
		{
			g.drawChars(this.chars, this.lineStarts[this.currentLine + i], this.lineLengths[this.currentLine + i], 
				this.textX, this.top + i * this.font.getHeight() - this.subLineOffset, Graphics.TOP | Graphics.LEFT);
		}
		// The bar's length scales with the last line drawn: height 320, currentLine 10, 22 lines
		// drawn and 100 lines give 320 * 31 / 100 = 99.
		i = (this.height * (this.currentLine + i - 1)) / this.lineStarts.length;
		g.drawLine(0 + this.width - 1, this.top, 0 + this.width - 1, this.top + i - 1);
	}

	public void paint(Graphics g)
	{
		if (this.dirty && this.chars != null)
		{
			drawBackground(g);
			drawText(g);
			setDirty(false);
		}
	}

	public void markDirty()
	{
		super.markDirty();
		// A forced redraw also drops the partial-line shift and any drag in progress.
		this.subLineOffset = 0;
		this.resetDrag();
	}
}
