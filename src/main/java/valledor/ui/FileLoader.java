/*
 * Background thread that opens a file connection for reading and decodes its bytes with the
 * encoding chosen in ValleDor. It hands the characters and a start position to the owner's reader,
 * then switches to the reader screen. Every failure path steps the owner back and shows a
 * translated message with a back command, and the finally block closes the connection whichever
 * branch ran.
 */
package valledor.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.text.TextFileLoader;
import valledor.ValleDor;

/**
 * 文件异步加载线程，打开指定文本文件并在后台完成实际读取
 *
 */
final class FileLoader extends Thread {
	private final ReaderCanvas	owner;
	private String	path;
	private int		position;

	// 在独立线程中打开文件并装入文本。
	public FileLoader(ReaderCanvas _owner, String _path, int _position) {
		this.owner = _owner;
		this.path = _path;
		this.position = _position;
	}

	// 装载完成后切回正文阅读屏。
	public final void run() {		
		FileConnection file = null;
		try {
			file = (FileConnection)Connector.open(this.path, Connector.READ);
			if (file.exists()) {
				// Decoding uses the global encoding index, so a change to it takes effect on the
				// next load.
				char[]	chars = TextFileLoader.readEncoded(file.openInputStream(), ValleDor.encodingIndex);
				ReaderCanvas.getReader(this.owner).setText(chars, this.position);
				file.close();
				// The switch comes after setText, so the reader screen is shown only once the text
				// is in place.
				this.owner.switchScreen(ReaderCanvas.screenReader, -1, false);
			} else {
				file.close();
				ReaderCanvas.backFrom(this.owner);
				this.owner.showText(ValleDor.translate("FileNotExist"), 
							0, ReaderCanvas.cmdBack);
			}
		} catch (IOException e) {
			ReaderCanvas.backFrom(this.owner);
			this.owner.showText(ValleDor.translate("IOException"), 
							0, ReaderCanvas.cmdBack);
		} catch (OutOfMemoryError e) {
			ReaderCanvas.backFrom(this.owner);
			this.owner.showText(ValleDor.translate("OutOfMemoryError"), 
							0, ReaderCanvas.cmdBack);
		} catch (SecurityException e) {
			ReaderCanvas.backFrom(this.owner);
			this.owner.showText(ValleDor.translate("SecurityException"), 
							0, ReaderCanvas.cmdBack);
		} finally {
			// 出错时也要释放文件连接。
			if (file != null) try { file.close(); } catch (IOException e) {}
		}
	}
}
