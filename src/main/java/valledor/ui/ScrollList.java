package valledor.ui;

import app.text.ReadCounters;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollList extends Component {

	private int topIndex; // TopIndex in the list.
	/**
	 * Row of the selection within the visible window. The absolute index is topIndex + cursor.
	 */
	private int cursor;
	String lines[];

	String title;
	int style;
	int selectResult; //sub-command when selected an item.

	private Font font;

	private int listTop;
	private int listBottom;
	private int visibleRows;
	private int listWidth; //width of visible list.
	private boolean scrollable;

	private int upArrowX, upArrowY, upArrowW, upArrowH;
	private int downArrowX, downArrowY, downArrowW, downArrowH;

	private SoftKeyBar commandBar;

	public ScrollList(int width, int height) {
		this(0, width, height, width, height);
	}

	public ScrollList(int top, int width, int height,
			int cmd_bar_width, int cmd_bar_height) {

		super(top, width, height);
		commandBar = new SoftKeyBar(cmd_bar_width, cmd_bar_height);

		topIndex = cursor = 0;
	}

	public final int getSelectedIndex() {
		return topIndex + cursor;
	}

	public final void setLeftCommand(String lbl, int cmd) {
		commandBar.leftLabel = lbl;
		commandBar.leftCommand = cmd;
	}

	public final void setRightCommand(String lbl, int cmd) {
		commandBar.rightLabel = lbl;
		commandBar.rightCommand = cmd;
	}

	/**
	 * Centers the requested item in the view, then clamps so the view never starts before the
	 * first item or runs past the last. Example: 20 lines, 5 visible rows, index 18 gives cursor 2
	 * and topIndex 16, then clamps to topIndex 15 and cursor 3. Needs layout() to have set
	 * visibleRows.
	 */
	public final void selectIndex(int index) {
		if (topIndex + cursor == index)
			return;

		cursor = visibleRows / 2;
		topIndex = index - cursor;
		if (topIndex < 0) {
			topIndex = 0;
			cursor = index;
		}
		
		if ((topIndex + visibleRows) > lines.length) {
			topIndex = lines.length - visibleRows;
			cursor = index - topIndex;
		}
	}

	/**
	 * Marks the command bar too, so it repaints along with the list.
	 */
	@Override
	protected final void setDirty(boolean dirty) {
		super.setDirty(dirty);
		commandBar.setDirty(dirty);
	}

	public final void layout() {
		commandBar.layout();

		font = getFont(1);
		listTop = top + getFont(2).getHeight() + 3;
		listBottom = top + height
				- (commandBar.hasLabels ?
					getFont(3).getHeight() + 2 : 0);
		// Each row takes the font height plus one pixel of spacing. Example: listTop 20,
		// listBottom 100, font height 12 gives 81 / 13 = 6 rows.
		visibleRows = (listBottom - listTop + 1) /
				(font.getHeight() + 1);

		// When every line fits, visibleRows shrinks to the line count and no arrows are shown.
		if (visibleRows >= lines.length) {
			visibleRows = lines.length;
			scrollable = false;
		} else {
			scrollable = true;
			
			int wp = Component.mediumFont.charWidth('W');
			int hp = Component.mediumFont.getHeight();
			//assuming W is the widest latin character and the width of font is same as height - push it to be a square
			if (wp < hp)
				wp = hp;
			else
				hp = wp;
			upArrowW = wp;
			upArrowH = hp;
			upArrowX = 0 + width - upArrowW;
			upArrowY = listTop + 1;
			
			downArrowW = wp;
			downArrowH = hp;
			downArrowX = upArrowX;
			downArrowY = listBottom - downArrowH;
		}

		listWidth = 0;
		int itemWidth = 0;
		// find maximum string width of entire list
		for (int i = 0; i < lines.length; ++i) {
			if ((itemWidth = font.stringWidth(lines[i])) > listWidth) {
				listWidth = itemWidth;
			}
		}
		// add some padding
		listWidth += 15;
		// limit bg width to item list size
		if (listWidth > width)
			listWidth = width;
		
		// Resets the selection to the first item, so call selectIndex() after layout() and not
		// before.
		cursor = topIndex = 0;
	}

	private void moveUp() {
		if (cursor > 0) {
			--cursor;
		} else if (topIndex > 0) {
			--topIndex;
		} else {
			selectIndex(lines.length - 1);
		}
		setDirty(true);
	}

	private void moveDown() {
		if (cursor < (visibleRows - 1)) {
			++cursor;
		} else if (topIndex + visibleRows < lines.length) {
			++topIndex;
		} else {
			selectIndex(0);
		}
		setDirty(true);
	}

	public final void onKeyEvent(int key, int code) {

		switch (code) {
			case Canvas.UP:
			case Canvas.LEFT:
				moveUp();
				break;

			case Canvas.DOWN:
			case Canvas.RIGHT:
				moveDown();
				break;

			case Canvas.FIRE: //item selected
				command = selectResult;
				break;

			default:
				if (key == ReadCounters.leftSoftKey) {
					command = commandBar.leftCommand;
					break;
				} else if (key == ReadCounters.rightSoftKey) {
					command = commandBar.rightCommand;
				}
		}
	}

	public final void onPointerPressed(int x, int y) {
		// see if command bar has been pressed
		if (commandBar.hasLabels) {
			commandBar.onPointerPressed(x,y);
			int cmd = commandBar.takeCommand();
			if (cmd != 0) {
				command = cmd;
				return;
			}
		}
		// The arrows sit over the right edge of the list, so they are tested before item hits.
		if (scrollable) {
			if (inBounds(upArrowX, upArrowY, upArrowX+upArrowW, upArrowY+upArrowH, x, y)) {
				moveUp();
				return;
			} else if(inBounds(downArrowX, downArrowY, downArrowX+downArrowW, downArrowY+downArrowH, x, y)) {
				moveDown();
				return;
			}
		}
		// see if we pressed a valid item
		if (y >= listTop && y <= listBottom && x >= 0) {
			// Taps right of the widest item plus padding select nothing.
			if (x < (0 + listWidth)) { // within the click area of the item list
				// determine entry clicked and its relative index
				int idx = ((y - listTop) / (getFont(1).getHeight() + 1)) + topIndex;
				if (idx < lines.length) {
					selectIndex(idx);
					setDirty(true);
					command = selectResult;
				}
			}
		}
	}

	public void paint(Graphics g) {
		if (dirty) {
			// fill background area with base color
			g.setColor(Component.getColor(0));
			g.fillRect(0, top, width, height);
			g.setFont(font);
			if (style == 0) {
				font = getFont(2);

				// fill header area with highlight color
				g.setColor(getColor(2));
				g.fillRect(0, top, width, font.getHeight() + 2);

				// draw header title
				g.setColor(getColor(3));
				g.setFont(font);
				g.drawString(title, 0, top, Graphics.TOP | Graphics.LEFT);

				font = getFont(1);
				g.setFont(font);

				// draw background on selected item in list
				for (int i = 0; ((topIndex + i) < lines.length) && i < visibleRows; ++i) {
					if (i == cursor) {
						g.setColor(getColor(2));
						g.fillRect(0, listTop + (i * (font.getHeight() + 1)),
								width, font.getHeight() + 1);
						g.setColor(getColor(3));
					}
					g.drawString(lines[topIndex + i], 1, listTop + (i * (font.getHeight() + 1)),
							Graphics.TOP | Graphics.LEFT);
				}
				if (commandBar.hasLabels) {
					commandBar.paint(g);
				}
			} else {
				font = getFont(2);

				// fill header area with highlight color
				g.setColor(getColor(2));
				g.fillRoundRect(-5, top-5, font.stringWidth(title)+10, font.getHeight()+6, 5, 5);

				// draw header title
				g.setColor(getColor(3));
				g.setFont(font);
				g.drawString(title, 0, top, Graphics.TOP | Graphics.LEFT);

				font = getFont(1);
				g.setFont(font);

				// draw background on selected item in list
				for (int i = 0; ((topIndex + i) < lines.length) && i < visibleRows; ++i) {
					if (i == cursor) {
						g.setColor(getColor(2));
						g.fillRoundRect(-5, listTop + (i * (font.getHeight() + 1)),
								listWidth, font.getHeight() + 1, 5, 5);
						g.setColor(getColor(3));
					}
					g.drawString(lines[topIndex + i], 1, listTop + (i * (font.getHeight() + 1)),
							Graphics.TOP | Graphics.LEFT);
				}
				if (commandBar.hasLabels) {
					commandBar.paint(g);
				}
			}
			//clear arrows so we know the status and can cover up hidden entries in list
			if (scrollable) {
				g.setColor(getColor(0));
				g.fillRect(upArrowX, upArrowY, upArrowW, upArrowH);
				g.fillRect(downArrowX, downArrowY, downArrowW, downArrowH);
				//draw arrows
				g.setColor(getColor(2));
				g.fillTriangle(upArrowX+(upArrowW >> 1), upArrowY,
						upArrowX, upArrowY + upArrowH,
						upArrowX + upArrowW, upArrowY + upArrowH);
				g.fillTriangle(downArrowX, downArrowY,
						downArrowX + downArrowW, downArrowY,
						downArrowX + (downArrowW >> 1), downArrowY + downArrowH);
			}
			setDirty(false);
		}
	}
}
