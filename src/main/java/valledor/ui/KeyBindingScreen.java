/*
 * Walks the user through binding the two soft keys and stores the raw key codes in
 * ReadCounters.leftSoftKey and rightSoftKey. layout resets the screen to step 0. Each key event
 * moves it from step 0 (left key) to step 1 (right key) to step 2 (done), changing the prompt in
 * the embedded TextViewer. At step 2 keys go to the SoftKeyBar, whose right command, doneCommand,
 * is what takeCommand reports. A screen tap sets doneCommand at any step, so touch users can skip
 * the binding.
 */
package valledor.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.ReadCounters;
import valledor.ValleDor;

public final class KeyBindingScreen extends Component
{

	private int step;
	int doneCommand;
	private Image downIcon;
	private int tickCount;
	private boolean arrowVisible;
	private TextViewer textView;
	private SoftKeyBar panel;

	public KeyBindingScreen(int width, int height, int doneCommand)
	{
		super(0, width, height);
		this.doneCommand = doneCommand;
		this.downIcon = ImageLoader.loadImage("/icons/down.png");
		this.panel = new SoftKeyBar(width, height);
		this.panel.rightLabel = ValleDor.translate("Далее");
		// The text area is shortened by the bar's height so the prompt never covers the soft key
		// bar.
		this.textView = new TextViewer(width, height - this.panel.height);
	}

	public final void layout()
	{
		super.layout();
		this.step = 0;
		this.tickCount = 0;
		this.arrowVisible = true;
		// Set on every layout so a reopened screen again reports doneCommand from its right soft
		// key.
		this.panel.rightCommand = this.doneCommand;
		this.panel.layout();
		String st = ValleDor.translate("Нажмите клавишу для определения левого софта. (Нажми на экран если тачскрин, для пропуска этого шага).");
		this.textView.setText(st.toCharArray(), 0);
		this.textView.layout();
	}

	public final void onKeyEvent(int key, int type)
	{
		if (this.step == 0)
		{
			// Whatever key code arrives first is stored, with no check that it belongs to a soft
			// key.
			ReadCounters.leftSoftKey = key;
			this.step = 1;
			String st = ValleDor.translate("Нажмите клавишу для определения правого софта");
			this.textView.setText(st.toCharArray(), 0);
			this.textView.layout();
			setDirty(true);
		}
		else if (this.step == 1)
		{
			ReadCounters.rightSoftKey = key;
			this.step = 2;
			String st = ValleDor.translate("Готово! Кнопки переназначены. Вы также можете их изменить в настройках.");
			this.textView.setText(st.toCharArray(), 0);
			this.textView.layout();
			setDirty(true);
			// The bar is first painted at step 2, so it must be marked for redraw now.
			this.panel.markDirty();
		}
		else if (this.step == 2)
		{
			this.panel.onKeyEvent(key, type);
		}
	}

	public final void onTick(int index)
	{
		this.textView.onTick(index);
	}

	public final void onPointerPressed(int x, int y)
	{
		this.command = this.doneCommand;
	}

	public final int takeCommand()
	{
		this.textView.takeCommand();
		if (this.step < 2)
		{
			// blink the hint arrow while waiting for a soft key
			this.tickCount += 1;
			if (this.tickCount++ > 10000) this.tickCount = 1;
			// The arrow flips every fifth count, and tickCount wraps back to 1 past 10000 so it
			// never grows without bound.
			if (this.tickCount % 5 == 0)
			{
				this.arrowVisible = !this.arrowVisible;
				setDirty(true);
				this.textView.setDirty(true);
			}
		}
		// Once the screen is done, the panel's command replaces any earlier one.
		if (this.step == 2) this.command = this.panel.takeCommand();
		return super.takeCommand();
	}

	public final void paint(Graphics g)
	{
		if (this.dirty)
		{
			// The packed 0xRRGGBB background color is split into its three 8-bit channels.
			int color = Component.getColor(0);
			int[] rgb = new int[3];
			rgb[0] = color >> 16 & 255;
			rgb[1] = color >> 8 & 255;
			rgb[2] = color & 255;
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.fillRect(0, this.top, this.width, this.height);
			this.textView.paint(g);
			if (this.step == 0)
			{
				// At step 0 the arrow points at the bottom-left corner, where the left soft key is
				// expected; at step 1 it points at the bottom-right corner.
				if (this.arrowVisible) g.drawImage(this.downIcon, 0, this.top + this.height, Graphics.BOTTOM | Graphics.LEFT);
			}
			else if (this.step == 1)
			{
				if (this.arrowVisible) g.drawImage(this.downIcon, 0 + width, this.top + this.height, Graphics.BOTTOM | Graphics.RIGHT);
			}
			else if (this.step == 2)
			{
				this.panel.paint(g);
			}
			setDirty(false);
		}
	}

}
