/*
 * Bottom bar with up to two soft-key labels; it turns soft-key presses and taps on a label into
 * the matching command. The owner sets the labels and commands, then calls layout, which works out
 * the bar's own top and height inside the full area and one hit box for each side that has a
 * command. A zero command means that side is absent: it is not hit-tested, matched to a key or
 * drawn.
 */
package valledor.ui;

import javax.microedition.lcdui.Graphics;

import app.text.ReadCounters;

// 底部软键按钮栏控件。
// 只负责绘制当前有效按钮标签，并把点击转换为命令。
public final class SoftKeyBar extends Component {
	// 当前底栏是否存在任意可点击按钮。
	boolean hasLabels;

	// 左/右按钮的显示文本和对应命令。
	String	leftLabel, rightLabel;
	int		leftCommand, rightCommand;
	
	// 构造阶段先保存整条软键区域尺寸，layout 再换算成两个按钮热区。
	private int totalWidth, totalHeight;

	// leftY/rightY 与 width/height 共同定义两块点击区域。
	private int leftY, leftWidth, leftHeight;
	private int rightX, rightY, rightWidth, rightHeight;
	
	public SoftKeyBar(int _width, int _height) {
		this.totalWidth  = _width;
		this.totalHeight = _height;
	}

	public final void layout() {
		// 没有任何可用命令时，底栏高度为零。
		this.hasLabels = this.leftCommand != 0 || this.rightCommand != 0;
		// With at least one command, the bar takes one font-3 line plus 2 pixels at the bottom;
		// total height 320 with font height 16 gives labelY 302, top 303 and height 18.
		int labelY = this.totalHeight - (this.hasLabels ? Component.getFont(3).getHeight() + 2 : 0);
		this.top = labelY + 1;
		this.width = totalWidth;
		this.height = totalHeight - labelY;

		if (leftCommand != 0) {
			this.leftY = labelY + 1;
			this.leftWidth = Component.getFont(3).stringWidth(leftLabel);
			this.leftHeight = Component.getFont(3).getHeight() + 1;
		}

		if (rightCommand != 0) {
			// The right hit box starts where the right-aligned label begins and runs to the edge
			// of the bar.
			this.rightX = 0 + width - Component.getFont(3).stringWidth(this.rightLabel);
			this.rightY = labelY + 1;
			this.rightWidth = 0 + width - rightX;
			this.rightHeight = Component.getFont(3).getHeight() + 1;
		}
	}

	// 触屏命中后直接转换为命令编码，由上层画布统一处理。
	public final void onPointerPressed(int x, int y) {
		// Left is tested first, so where the two boxes overlap, a tap picks the left command.
		if (leftCommand != 0 && inBounds(0, leftY, 0 + leftWidth, leftY + leftHeight, x, y)) {
			this.command = leftCommand;
		} else if (rightCommand != 0 && inBounds(rightX, rightY, rightX + rightWidth, rightY + rightHeight, x, y)) {
			this.command = rightCommand;
		}
	}

	public final void onKeyEvent(int keyCode, int gameAction) {
		if (keyCode == ReadCounters.leftSoftKey && leftCommand != 0) {
			this.command = leftCommand;
		} else if (keyCode == ReadCounters.rightSoftKey && rightCommand != 0) {
			this.command = rightCommand;
		}
	}

	public final void paint(Graphics g) {
		if (this.dirty) {
			g.setColor(Component.getColor(2));
			// The whole bar is filled before the labels are drawn, so old labels do not show
			// through.
			g.fillRect(0, this.top, this.width, this.height);
			g.setColor(Component.getColor(3));
			g.setFont(Component.getFont(3));
			if (leftCommand != 0) {
				g.drawString(leftLabel, 0, this.top + this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (rightCommand != 0) {
				g.drawString(rightLabel, 0 + this.width - 1, this.top + this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
			this.setDirty(false);
		}
	}
}
