/*
 * Lets the user walk the file system roots and their directories and pick a .txt file, which is
 * handed to listener.openBook at offset 0. One FileConnection is kept and moved between
 * directories with setFileConnection; closing it makes the next openPath call start again from
 * Connector.open with a full URL. The atRoot flag decides whether the selected line is read as a
 * root name or as a directory entry. takeCommand sends the select command to openPath, goUp or the
 * listener, and the right command always goes up. reopen restores ValleDor.currentRoot, or the
 * root list for null or "roots".
 */
package valledor.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

import valledor.ValleDor;

public final class FileBrowser extends ScrollList
{

	/**
	 * Filled once on the first loadRoots call and reused afterwards; if listing the roots throws
	 * SecurityException it stays an empty array, so the list shows nothing.
	 */
	private String[] roots = null;
	FileConnection connection = null;
	boolean atRoot;
	ReaderCanvas listener;

	public FileBrowser(int width, int height)
	{
		super(width, height);
		// 0x84 is the select result that takeCommand treats as activating the chosen line; 0x85,
		// bound to the right soft key, goes up a level.
		selectResult = 0x84;
		setRightCommand(ValleDor.translate("Наверх"), 0x85);
		style = 0;
		loadRoots();
	}

	public final boolean reopen() throws IOException
	{
		if (ValleDor.currentRoot != null && !ValleDor.currentRoot.equals("roots"))
		{
			// Closing first makes openPath open the saved path as a fresh absolute URL instead of
			// resolving it against the directory currently open.
			closeConnection();
			return openPath(ValleDor.currentRoot);
		}
		else
		{
			loadRoots();
			return true;
		}
	}

	public final void loadRoots()
	{
		if (roots == null)
		{
			Vector v = new Vector();
			try
			{
				Enumeration e = FileSystemRegistry.listRoots();

				while (e.hasMoreElements())
				{
					v.addElement(e.nextElement());
				}
			}
			catch (SecurityException se)
			{
			}
			roots = new String[v.size()];
			for (int i=0; i<roots.length; i++)
			{
				roots[i] = (String) v.elementAt(i);
			}
		}
		lines = roots;
		title = ValleDor.translate("На главную");
		layout();
		selectIndex(0);
		setDirty(true);
		// With the connection closed, the next openPath uses Connector.open; atRoot makes
		// takeCommand read the selected index as a root.
		closeConnection();
		atRoot = true;
	}

	private void loadDirectory()
	{
		if (connection == null) return;
		try
		{
			String s = connection.getURL();
			if (s.startsWith("file://"))
				s = s.substring(7);
			title = s;

			Vector v = new Vector();
			for (Enumeration fs = connection.list(); fs.hasMoreElements();)
			{
				s = (String) fs.nextElement();
				// Keeps only directories (trailing slash) and files ending in .txt in any letter
				// case.
				if (!s.endsWith("/") && !s.toLowerCase().endsWith(".txt"))
					continue;
				v.addElement(s);
			}
			s = "..";
			// Slot 0 holds "..", then directories, then text files, each group in listing order:
			// "a.txt", "b/", "c.TXT" give "..", "b/", "a.txt", "c.TXT".
			String[] dl = new String[v.size() + 1];
			int j = 1;
			dl[0] = s;
			for (int i=0; i<v.size(); i++)
			{
				s = (String) v.elementAt(i);
				if (s.endsWith("/")) dl[j++] = s;
			}
			for (int i=0; i<v.size(); i++)
			{
				s = (String) v.elementAt(i);
				if (s.toLowerCase().endsWith(".txt")) dl[j++] = s;
			}
			lines = dl;
			layout();
			selectIndex(0);
			setDirty(true);
		}
		catch (IOException ioe)
		{
		}
		catch (SecurityException se)
		{
		}
	}

	private void goUp()
	{
		if (connection == null) return;
		boolean isRoot = false;
		for (int i=0; i<roots.length; i++)
		{
			// A current URL ending in a root name, ignoring case, means the user is at the top of
			// a root, so going up returns to the root list rather than to a parent directory.
			if (connection.getURL().toLowerCase().endsWith(roots[i].toLowerCase()))
			{
				isRoot = true;
				break;
			}
		}
		if (isRoot)
			loadRoots();
		else
		{
			try
			{
				// Failures are swallowed and the list on screen stays as it was.
				connection.setFileConnection("..");
				loadDirectory();
			}
			catch (Exception e)
			{
			}
		}
	}

	private boolean openPath(String path) throws IOException
	{
		if (connection == null)
		{
			if (!path.startsWith("file://"))
			{
				if (path.startsWith("/"))
				{
					path = "file://" + path;
				}
				else
				{
					path = "file:///" + path;
				}
			}

			connection = (FileConnection) Connector.open(path, Connector.READ);
		}
		else
			connection.setFileConnection(path);
		if (!connection.exists())
		{
			// A missing path returns false and leaves the shown list unchanged.
			return false;
		}
		atRoot = false;
		loadDirectory();
		return true;
	}

	public final void closeConnection()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				// Cleared even if close throws, so the next openPath reopens through
				// Connector.open.
				connection = null;
			}
		}
	}

	public final int takeCommand()
	{
		int result = super.takeCommand();
		if (result == 0x84)
		{
			int index = getSelectedIndex();
			// Null when nothing valid is selected.
			String path = (lines == null || index < 0 || index >= lines.length) ? null : lines[index];
			if (atRoot)
			{
				if (index < roots.length)
				{
					try
					{
						openPath(path);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (path.endsWith("/"))
			{
				try
				{
					openPath(path);
				}
				catch (Exception e)
				{
				}
			}
			else if (path.equals(".."))
			{
				goUp();
			}
			else
			{
				// The directory URL already ends in a slash, so appending the entry name gives the
				// full file URL.
				path = connection.getURL() + path;
				if (listener != null)
				{
					listener.openBook(path, 0);
				}
			}
		}
		else if (result == 0x85)
		{
			goUp();
		}
		return result;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
	}

}
