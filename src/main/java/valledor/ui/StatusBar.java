/*
 * Reader view with a one-line bottom bar that holds a menu label, an auto-scroll toggle, the clock
 * and the reading percentage. It extends TextViewer: the text area is the screen height minus one
 * small-font line when the bar is open, and the full screen when it is closed; setOpen lays out
 * the text area again for the new size. Soft keys and taps on the bar produce the menu command,
 * toggle autoScrolling, or open and close the bar. Other taps go to the text viewer or, while auto
 * scrolling is on, set the scroll step. While the bar is open, takeCommand forces a repaint every
 * tenth call so the clock stays current.
 */
package valledor.ui;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

import app.text.ReadCounters;
import valledor.ValleDor;

/**
 * 阅读器底部状态栏，负责菜单按钮、自动滚动开关和阅读进度展示
 *
 */
public final class StatusBar extends TextViewer {
	// 根据当前展开状态在全尺寸和紧凑尺寸之间切换。
	private boolean	open;
	
	private String menuLabel, scrollLabel;
	private int menuY, menuWidth, menuHeight;
	private int scrollX, scrollY, scrollWidth, scrollHeight;

	private int redrawCounter;
	
	private int 	screenHeight;
	
	int	menuCommand;

	// 底栏占用一行小号字体的高度。
	public StatusBar(int width, int parentHeight) {
		super(width, parentHeight - Component.smallFont.getHeight() - 1);
		this.screenHeight = parentHeight;
		this.menuLabel = ValleDor.translate("\u041c\u0435\u043d\u044e");
		this.scrollLabel = ValleDor.translate("\u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430");

		this.open = true;
	}
	
	private void setOpen(boolean isOpen) {
		this.open = isOpen;
		// Closing gives the bar's line back to the text; screen height 320 with small font height
		// 16 gives 303 when open and 320 when closed.
		this.height = isOpen ? this.screenHeight - Component.smallFont.getHeight() - 1 : this.screenHeight;
		// This calls the TextViewer layout, not this class's, so the bar's hit boxes keep the
		// positions from the last full layout.
		super.layout();
	}
	
	public final void layout() {
		super.layout();
		// The bar row starts right below the text area, and every hit box sits in that row.
		menuY	= top + height;
		menuWidth	= Component.smallFont.stringWidth(menuLabel);
		menuHeight	= Component.smallFont.getHeight() + 1;
		
		// The scroll label is centred horizontally.
		scrollX	= 0 + (width - Component.smallFont.stringWidth(scrollLabel)) / 2;
		scrollY	= menuY;
		scrollWidth	= Component.smallFont.stringWidth(scrollLabel);
		scrollHeight	= Component.smallFont.getHeight() + 1;
		
		// Resets the repaint counter, so the next forced repaint comes after ten more calls.
		this.redrawCounter = 1;
	}

	public final void onTick(int i) {
		super.onTick(i);
	}
	
	// 左软键打开菜单，右软键收起或展开底栏。
	public final void onKeyEvent(int keyCode, int gameAction) {
		// When the bar is closed, the left soft key does nothing here; only the right key opens
		// the bar again.
		if(this.open) {
			if (keyCode == ReadCounters.leftSoftKey) {
				this.command = menuCommand;
				return;
			} else if (keyCode == ReadCounters.rightSoftKey) {
				setOpen(false);
				return;
			}
		} else if (keyCode == ReadCounters.rightSoftKey) {
			setOpen(true);
			return;
		}
	}

	// 底栏会把命中点转换为菜单、自动滚动和收起展开操作。
	public final void onPointerPressed(int x, int y) {
		if(open) {
			if(inBounds(0, menuY, 0 + menuWidth, menuY + menuHeight, x, y)) {
				this.command = menuCommand;
				return;
			} else if(inBounds(scrollX, scrollY, scrollX + scrollWidth, scrollY + scrollHeight, x, y)) {
				autoScrolling = !autoScrolling;
				setDirty(true);
				return;
			} else if(inBounds(0 + width - Component.smallFont.getHeight(), top + height, 0 + width,
					top + height + Component.smallFont.getHeight(), x, y)) {
				setOpen(false);
				return;
			}
			// With auto scrolling on, a tap anywhere else sets the scroll speed from its y instead
			// of reaching the text viewer.
			if(autoScrolling) {
				adjustScrollStep(y);
				return;
			}
			super.onPointerPressed(x, y);
		} else {	
			// 未展开时只保留一个很小的唤醒区域，其余屏幕由阅读区使用。
			if(inBounds(0 + width - Component.smallFont.getHeight(), top + height - Component.smallFont.getHeight(),
					0 + width, top + height, x, y)) {
				setOpen(true);
				return;
			}
			if(autoScrolling) {
				adjustScrollStep(y);
				return;
			}
			super.onPointerPressed(x, y);
		}
	}

	public final void onPointerDragged(int x, int y) {
		super.onPointerDragged(x, y);
	}

	public final void onPointerReleased(int x, int y) {
		super.onPointerReleased(x, y);
	}
	
	public final void markDirty() {
		super.markDirty();
	}
	
	public final void clearDirty() {
		super.clearDirty();
	}
	
	public final int takeCommand() {
		if (this.open) {
			++this.redrawCounter;
			if (this.redrawCounter > 10) {
				this.redrawCounter = 1;
				this.setDirty(true);
			}
		}
		return super.takeCommand();
	}

	public final void paint(Graphics g) {
		if (this.dirty) {
			this.drawBackground(g);
			if(!open) {
				// 收起态只画一个定位用的小三角提示。
				g.setColor(Component.getColor(2));
				g.fillTriangle(0 + width, top + height,
						0 + width, top + height - Component.smallFont.getHeight(),
						0 + width - Component.smallFont.getHeight(), top + height);
			}
			String	timeBuf = null;
			
			if (this.chars != null) {
				this.drawText(g);
			}
			
			if (this.open) {
				g.setColor(Component.getColor(2));
				// The bar background spans one small-font line plus 1 pixel below the text area.
				g.fillRect(0, top + height, width, Component.smallFont.getHeight() + 1);
				g.setColor(Component.getColor(3));
				g.setFont(Component.smallFont);
				g.drawString(menuLabel, 0, menuY, Graphics.TOP | Graphics.LEFT);
				g.drawString(scrollLabel, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
				
				// 右侧显示时间和阅读进度。
				Calendar	now = Calendar.getInstance();
				int	hour = now.get(Calendar.HOUR_OF_DAY),
				minute = now.get(Calendar.MINUTE);
				// Hours and minutes are padded to two digits, so hour 9 and minute 5 give 09:05.
				timeBuf = new StringBuffer().append(hour < 10 ? new StringBuffer("0").append(hour).toString() : String.valueOf(hour))
						.append(":").append(minute < 10 ? new StringBuffer("0").append(minute).toString() : String.valueOf(minute)).toString();
				g.drawString(timeBuf, 0 + width - 1, top + height - 1, Graphics.TOP | Graphics.RIGHT);
				String	percentStr = null;
				if(this.lineCount() != 0) {
					percentStr = new StringBuffer().append(String.valueOf(100 * this.currentLine / this.lineCount())).append("%").toString();
				} else {
					percentStr = "N/A";
				}
				// The percentage is right-aligned 12 pixels to the left of the clock text.
				g.drawString(percentStr, 0 + width - 12 - Component.smallFont.stringWidth(timeBuf), top + height - 1, Graphics.TOP | Graphics.RIGHT);
			}

			this.setDirty(false);
		}
	}
}
