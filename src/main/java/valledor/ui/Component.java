/*
 * Base for the UI widgets: it holds a widget's vertical layout box, a dirty flag that paint
 * methods check, and a one-shot command that parents drain through takeCommand. Colors and fonts
 * live in shared static slot arrays, filled from the ValleDor settings when the class loads. Every
 * widget reads the same scheme through getColor and getFont, so one call to applyColorScheme or
 * applyFontScheme changes all widgets at once. The input and tick hooks are empty, so subclasses
 * override only the events they need.
 */
package valledor.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

// J2ME UI 控件基类。
// 封装颜色方案、字体方案以及通用输入命令分发。
public abstract class Component {
	// 组件命令通过 command 字段向外传递。
	int		command;
	
	// 颜色槽位，由当前颜色方案统一设置。
	private static int[] colorScheme;
	// 字体槽位，由当前字号等级统一设置。
	private static Font[]	fontScheme;
	
	// 创建基础字体，并按当前设置初始化颜色与字体槽位。
	static {
		// These three plain monospace fonts are the only values setFontSlot can put into a slot.
		smallFont	= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont 	= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont 	= Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		
		// The slot arrays must exist before the apply calls below; widgets ask for indexes 0 to 3.
		colorScheme = new int[4];
		fontScheme = new Font[4];
		applyColorScheme(ValleDor.colorSchemeIndex);
		applyFontScheme(ValleDor.zoomLevel);
	}

	public static final Font	smallFont;
	public static final Font	mediumFont;
	private static Font	largeFont;
	
	// top/width/height 描述当前组件在父容器中的布局区域。
	int		top, width, height;

	boolean	dirty;
	
	public Component() {
	}
	
	private Component(int _top) {
		this.top = _top;
	}
	
	public Component(int _top, int _width, int _height) {
		this(_top);
		this.width = _width;
		this.height = _height;
	}
	
	protected void setDirty(boolean _isDirty) {
		this.dirty = _isDirty;
	}
	
	// 取走当前缓存的命令，并在内部清零，避免同一命令被重复消费。
	public int takeCommand() {
		int	cmd = command;
		this.command = 0;
		return cmd;
	}
	
	public void layout() {
	}
	
	public void onTick(int tickStep) {
	}
	
	public void onKeyEvent(int keyCode, int gameAction) {
	}

	public void onPointerPressed(int pointerX, int pointerY) {
	}
	
	public void onPointerDragged(int pointerX, int pointerY) {
	}
	
	public void onPointerReleased(int pointerX, int pointerY) {
	}

	public void markDirty() {
		this.setDirty(true);
	}
	
	public void clearDirty() {
		this.setDirty(false);
	}
	
	// 用简单包围盒判断坐标是否落在组件区域内。
	public final boolean contains(int pointerX, int pointerY) {
		// The box always starts at x 0, so only top and height limit it vertically; with a width
		// of 240 the x range is 0 to 239, and both ends count as inside.
		return inBounds(0, top, 0 + width - 1, top + height - 1, pointerX, pointerY);
	}
	
	public static void applyColorScheme(int mode) {
		colorScheme[0] = ColorSchemes.colorSchemes[mode][0];
		colorScheme[1] = ColorSchemes.colorSchemes[mode][1];
		colorScheme[2] = ColorSchemes.colorSchemes[mode][2];
		colorScheme[3] = ColorSchemes.colorSchemes[mode][1];
	}
	
	// 统一管理字体等级到实际 Font 对象的映射，各组件直接复用这个配置。
	public static void applyFontScheme(int size) {
		setFontSlot(0, size);
		setFontSlot(1, size);
		setFontSlot(2, size);
		setFontSlot(3, size);
	}
	
	public static void setFontSlot(int slot, int size) {
		// A size other than 0, 1 or 2 leaves the slot unchanged, so it keeps its earlier font, or
		// null if it was never set.
		switch(size) {
			case 0:
				fontScheme[slot] = smallFont;
				break;
			case 1:
				fontScheme[slot] = mediumFont;
				break;
			case 2:
				fontScheme[slot] = largeFont;
				break;
		}
	}
	
	public static void setColorSlot(int slot, int color) {
		colorScheme[slot] = color;
	}
	
	public static int getColor(int item) {
		// An out-of-range index falls back to black instead of throwing.
		if(item < 0 || item >= colorScheme.length) {
			return 0x000000;
		}
		return colorScheme[item];
	}
	
	public static Font getFont(int size) {
		// Returns null for an unknown slot, so callers that call getHeight on the result must pass
		// 0 to 3.
		if(size < 0 || size >= fontScheme.length) {
			return null;
		} else {
			return fontScheme[size];
		}
	}
	
	public abstract void paint(Graphics g);
	
	public static boolean inBounds(int left, int top, int right, int bottom, int x, int y) {
		// Edges are inclusive: a point exactly on right or bottom counts as inside.
		if(x < left || x > right || y < top || y > bottom) {
			return false;
		}
		return true;
	}
}
