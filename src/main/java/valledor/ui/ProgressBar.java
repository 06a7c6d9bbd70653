/*
 * Draws a block that slides back and forth across a track covering the middle half of the width.
 * layout sets up the track, each takeCommand call moves the block one step, and paint draws the
 * background, track and block. layout must run first, or the step is zero and the block never
 * moves.
 */
package valledor.ui;

import javax.microedition.lcdui.Graphics;

// 加载进度条控件。
// 展示一个持续往返摆动的等待指示。
public final class ProgressBar extends Component {
	// 进度条允许移动的左右边界。
	private int barMinX, barMaxX, barStep;
	// x/y/height 定义当前进度块位置。
	private int barX, barY, barHeight;
	// direction 表示当前进度块向左/向右移动。
	private int barDirection;

	public ProgressBar(int _width, int _height) {
		super(0, _width, _height);
	}
	
	public final void layout() {
		// 进度块在宽度中间一半的范围内往返移动。
		barMinX = 0 + (width >> 2);
		barMaxX = 0 + (width >> 2) * 3;
		// For example, a width of 100 gives a track from 25 to 75 and a step of 51 / 10 = 5.
		barStep = (barMaxX - barMinX + 1) / 10;
		barX = barMinX;
		barY = top + (height >> 1) - 5;
		barHeight = 10;
		barDirection = 1;
	}

	public final int takeCommand() {
		// 每次 tick 移动一个定长块。
		barX += barStep * barDirection;
		if(barX >= barMaxX) {
			// Pulling back one step keeps the block's right edge inside the track.
			barX = barMaxX - barStep;
			barDirection = -1;
		} else if(barX <= barMinX) {
			barX = barMinX;
			barDirection = 1;
		}
		return super.takeCommand();
	}
	
	public final void paint(Graphics g) {
		g.setColor(Component.getColor(0));
		g.fillRect(0, top, width, height);
		g.setColor(Component.getColor(2));
		g.fillRect(barMinX, barY, barMaxX - barMinX + 1, barHeight);
		g.setColor(Component.getColor(1));
		g.fillRect(barX, barY, barStep, barHeight);
	}
}
