/*
 * Popup list menu that slides up from the bottom of its area and lets the user pick one string
 * from items. layout must run after items is set and before the first frame; it works out how many
 * rows fit in half the area, where the list comes to rest, and the step for each frame. Each
 * takeCommand call moves the slide one step, so the owner's frame loop drives the animation. The
 * selection is kept as a window start (topIndex) plus an offset inside that window. Keys, arrow
 * buttons and taps move it, and a pick is reported by storing selectCommand for the owner to
 * drain.
 */
package valledor.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.text.ReadCounters;

// 弹出式菜单控件。
// 负责以滑出动画显示选择列表。
public final class ListMenu extends Component {
	
	// 当前菜单是否已经完成展开动画。
	private boolean animationDone;
	// 展开过程中的矩形坐标与最终停靠位置。
	private int listX, listY, listWidth, listHeight, listTargetY;
	// 动画每帧上移的像素步长。
	private int scrollStep;

	// 全部可选文本项。
	String[]	items;

	// 由屏幕高度换算得到的可见项数量。
	private int visibleItems;
	// 当前窗口中第一个可见项的索引。
	private int topIndex;
	// 当前游标停留在可见窗口中的偏移位置。
	private int selectedOffset;
	// 列表上下提示箭头的屏幕位置。
	private int leftDownArrowY, leftUpArrowY;

	private int rightDownArrowX, rightDownArrowY, rightUpArrowX, rightUpArrowY;
	private boolean hasArrows;
	
	// 命令编码
	int	selectCommand, backCommand;

	// 弹出菜单自己管理“展开动画 + 可见项滚动”两层状态。
	public ListMenu(int _width, int _height) {
		super(0, _width, _height);
	}
	
	/**
	 * Places itemIndex in a window aligned to multiples of visibleItems, then pulls the window
	 * back so it never runs past the end of the list. Example: with 10 items and 4 visible, index
	 * 9 gives offset 1 and top 8; top is clamped to 6, and offset becomes 3.
	 */
	private void selectIndex(int itemIndex) {
		if(topIndex + selectedOffset == itemIndex) {
			return;
		} else {
			this.selectedOffset = itemIndex % this.visibleItems;
			this.topIndex = itemIndex - this.selectedOffset;
			if (this.topIndex > this.items.length - this.visibleItems) {
				this.topIndex = this.items.length - this.visibleItems;
				this.selectedOffset = itemIndex - this.topIndex;
			}
			// Keeps the window start at zero if the end clamp made it negative.
			if (this.topIndex < 0) {
				this.topIndex = 0;
			}
		}
	}
	
	// 返回当前悬停的项索引
	public final int getSelectedIndex() {
		return this.topIndex + this.selectedOffset;
	}
	
	// 到达开头或末尾时循环到另一端。
	private void moveUp() {
		// The cursor moves inside the window first. The window scrolls only when the cursor is on
		// its top row, and the selection wraps to the last item only from item 0.
		if (this.selectedOffset > 0) {
			--this.selectedOffset;
		} else if (this.topIndex > 0) {
			--this.topIndex;
		} else {
			this.selectIndex(this.items.length - 1);
		}
		this.setDirty(true);
	}
	
	private void moveDown() {
		// Wrapping from the last item selects item 0, which puts the window back at the start.
		if (this.selectedOffset < this.visibleItems - 1) {
			++this.selectedOffset;
		} else if (this.topIndex + this.visibleItems < this.items.length) {
			++this.topIndex;
		} else {
			this.selectIndex(0);
		}
		this.setDirty(true);
	}
	
	public final void onKeyEvent(int keyCode, int gameAction) {
		// Soft keys are matched on the raw key code, while navigation uses the mapped game action.
		if (keyCode == ReadCounters.leftSoftKey) {
			this.command = this.selectCommand;
			return;
		}
		
		if (keyCode == ReadCounters.rightSoftKey) {
			this.command = this.backCommand;
			return;
		}
		
		if (gameAction == Canvas.UP) {
			this.moveUp();
			return;
		}
		
		if (gameAction == Canvas.DOWN) {
			this.moveDown();
			return;
		}
		
		if (gameAction == Canvas.FIRE) {
			this.command = this.selectCommand;
		}
	}
	
	public final void onPointerPressed(int x, int y) {
		// The arrow buttons on both sides scroll the list the same way the keys do.
		if (inBounds(0, leftDownArrowY, 12, leftDownArrowY + 12, x, y) || inBounds(rightDownArrowX, rightDownArrowY, rightDownArrowX + 12, rightDownArrowY + 12, x, y)) {
			this.moveDown();
			return;
		}
		
		if (inBounds(0, leftUpArrowY, 12, leftUpArrowY + 12, x, y) || inBounds(rightUpArrowX, rightUpArrowY, rightUpArrowX + 12, rightUpArrowY + 12, x, y)) {
			this.moveUp();
			return;
		}
		
		// 只有条目所在的行可以点选，列表底部的留白不算。
		if (inBounds(this.listX, this.listY, this.listX + this.listWidth, this.listY + this.visibleItems * Component.getFont(1).getHeight(), x, y)) {
			// The row is found by integer division by the font height; the -1 matches the 1-pixel
			// text inset used in paint. Example: font height 16, listY 100 and a tap at y 133 give
			// 32 / 16, which is row 2.
			int offset = (y - this.listY - 1) / Component.getFont(1).getHeight();
			// A tap during the slide uses the moving listY, so the row is worked out from where
			// the list is drawn at that moment.
			this.selectIndex(this.topIndex + offset);
			this.command = this.selectCommand;
		}
	}

	public final void layout() {
		// 面板从区域底部开始向上滑出。
		this.animationDone = false;
		this.listX = 13;
		this.listY = this.top + this.height;
		// Leaves 12 pixels on each side for the arrow columns and 2 for the border.
		this.listWidth = this.width - 12 - 12 - 2;
		this.listHeight = 0;
		Font itemFont = Component.getFont(1);
		// Rows are limited to half the area height minus a 2-pixel border; height 320 with font
		// height 16 gives (160 - 2) / 16 = 9 rows.
		this.visibleItems = (this.height / 2 - 2) / itemFont.getHeight();
		if (this.visibleItems >= this.items.length) {
			// 全部可容纳时列表高度正好容下所有项。
			this.visibleItems = this.items.length;
			this.hasArrows = false;
			// The rest position puts the bottom of the list right at the bottom of the area.
			this.listTargetY = this.top + this.height - (this.visibleItems * itemFont.getHeight() + 2);
		} else {
			this.hasArrows = true;
			this.leftDownArrowY = this.top + this.height - 1 - 12;
			this.leftUpArrowY = this.leftDownArrowY - 12 - 1;
			this.rightDownArrowX = 0 + this.width - 1 - 12;
			this.rightDownArrowY = this.leftDownArrowY;
			this.rightUpArrowX = this.rightDownArrowX;
			this.rightUpArrowY = this.leftUpArrowY;
			// With arrows, the list rests at half the height.
			this.listTargetY = this.height / 2 - 2;
		}
		// Five steps cover the distance with integer division, and takeCommand snaps the last step
		// to listTargetY; height 320 with target 158 gives a step of 32.
		this.scrollStep = (0 + this.height - this.listTargetY) / 5;
	}
	
	public final int takeCommand() {
		if (!this.animationDone) {
			// listHeight grows by the same amount, so the bottom of the box stays at the bottom of
			// the area while it slides.
			this.listY -= scrollStep;
			this.listHeight += scrollStep;
			if (this.listY <= listTargetY) {
				this.listY = this.listTargetY;
				this.animationDone = true;
			}
			this.setDirty(true);
		}
		return super.takeCommand();
	}
	
	public final void paint(Graphics g) {
		if (this.dirty) {
			g.setColor(Component.getColor(0));
			// The background and border are redrawn on every dirty frame, so the list needs no
			// separate clearing.
			g.fillRoundRect(this.listX, this.listY, this.listWidth - 1, this.listHeight + 10, 5, 5);
			g.setColor(Component.getColor(2));
			g.drawRoundRect(this.listX, this.listY, this.listWidth - 1, this.listHeight + 10, 5, 5);
			g.setColor(Component.getColor(3));
			Font font = Component.getFont(1);
			g.setFont(font);
			
			for (int i = 0; this.topIndex + i < this.items.length && i < this.visibleItems; ++i) {
				// The selected row gets a highlight bar in the border color, then the text color
				// is set back for its label.
				if (i == this.selectedOffset) {
					g.setColor(Component.getColor(2));
					g.fillRoundRect(this.listX + 1, this.listY + i * font.getHeight(), this.listWidth - 2, font.getHeight(), 5, 5);
					g.setColor(Component.getColor(3));
				}
				g.drawString(this.items[this.topIndex + i], this.listX + (this.listWidth >> 1), this.listY + i * font.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
			}
			
			// The arrows appear only after the slide has finished.
			if (this.animationDone && this.hasArrows) {
				// 先画箭头按钮的底块，再画三角形箭头。
				g.setColor(Component.getColor(0));
				g.fillRect(this.rightDownArrowX, this.rightDownArrowY, 12, 12);
				g.fillRect(this.rightUpArrowX, this.rightUpArrowY, 12, 12);
				g.fillRect(0, this.leftDownArrowY, 12, 12);
				g.fillRect(0, this.leftUpArrowY, 12, 12);
				g.setColor(Component.getColor(2));
				g.fillTriangle(0, this.leftDownArrowY, 12, this.leftDownArrowY, 6, this.leftDownArrowY + 12);
				g.fillTriangle(6, this.leftUpArrowY, 0, this.leftUpArrowY + 12, 12, this.leftUpArrowY + 12);
				g.fillTriangle(this.rightDownArrowX, this.rightDownArrowY, this.rightDownArrowX + 12, this.rightDownArrowY, this.rightDownArrowX + 6, this.rightDownArrowY + 12);
				g.fillTriangle(this.rightUpArrowX + 6, this.rightUpArrowY, this.rightUpArrowX, this.rightUpArrowY + 12, this.rightUpArrowX + 12, this.rightUpArrowY + 12);
			}
			
			// Clearing dirty here means the menu repaints only after a move, a slide step or
			// markDirty.
			this.setDirty(false);
		}
	}
}
