/*
 * Frame for ordinary sub-screens: a TextViewer on top and a SoftKeyBar below it, with layout,
 * dirty marking and painting passed to both and ticks passed to the text area. Pointer events go
 * to whichever child contains the point, while keys go only to the soft keys. takeCommand drains
 * the text area first, then the soft keys, and reports one command per call.
 */
package valledor.ui;

import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

// 普通子屏幕外框组件。
// 统一管理顶部内容区和底部软键区。
public final class ScreenPanel extends Component {
	
	// 顶部内容区。
	TextViewer	topPanel;

	// 软键区负责显示当前可用的确认/返回标签。
	private SoftKeyBar	softKeys;
	
	public ScreenPanel(int width, int height) {
		// The bar is laid out with placeholder labels and commands, so its height is known before
		// the text area is sized from the space that is left.
		softKeys = new SoftKeyBar(width, height);
		
		softKeys.leftLabel = "\u0412\u043b\u0435\u0432\u043e";
		softKeys.rightLabel = "\u0412\u043f\u0440\u0430\u0432\u043e";
		// A nonzero command here makes layout reserve the label row.
		softKeys.leftCommand = 300;
		softKeys.rightCommand = 300;
		
		softKeys.layout();
		
		topPanel = new TextViewer(width, height - softKeys.height);
	}
	
	// 根据当前画布语义把底部按钮切成“确认”或“返回”。
	public final void setSoftKey(int index, int commandCode) {
		// Index 0 shows only a translated OK on the left, and index 1 shows only a back label on
		// the right; other values leave the bar unchanged. Call layout afterwards so the hit areas
		// follow the new labels.
		if(index == 0) {
			softKeys.leftLabel = ValleDor.translate("OK");
			softKeys.leftCommand = commandCode;
			softKeys.rightLabel = null;
			softKeys.rightCommand = 0;
		} else if(index == 1) {
			softKeys.leftLabel = null;
			softKeys.leftCommand = 0;
			softKeys.rightLabel = ValleDor.translate("\u041d\u0430\u0437\u0430\u0434");
			softKeys.rightCommand = commandCode;
		}
	}

	public final void layout() {
		super.layout();
		topPanel.layout();
		softKeys.layout();
	}

	public final void markDirty() {
		super.markDirty();
		topPanel.markDirty();
		softKeys.markDirty();
	}
	
	public final int takeCommand() {
		int	cmd;
		// If both children hold a command, the soft-key command stays queued for the next call.
		if((cmd = topPanel.takeCommand()) != 0) {
			command = cmd;
		} else if((cmd = softKeys.takeCommand()) != 0) {
			command = cmd;
		}
		return super.takeCommand();
	}
	
	public final void onTick(int i) {
		topPanel.onTick(i);
	}

	public final void onKeyEvent(int keyCode, int gameAction) {
		softKeys.onKeyEvent(keyCode, gameAction);
	}

	public final void onPointerPressed(int x, int y) {
		if(topPanel.contains(x, y)) {
			topPanel.onPointerPressed(x, y);
		} else {
			softKeys.onPointerPressed(x, y);
		}
	}

	public final void onPointerDragged(int x, int y) {
		if(topPanel.contains(x, y)) {
			topPanel.onPointerDragged(x, y);
		} else {
			softKeys.onPointerDragged(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		if(topPanel.contains(x, y)) {
			topPanel.onPointerReleased(x, y);
		} else {
			softKeys.onPointerReleased(x, y);
		}
	}

	public final void paint(Graphics g) {
		topPanel.paint(g);
		softKeys.paint(g);
	}
}
