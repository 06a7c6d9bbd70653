/*
 * Runs the reader's whole user interface on a single full-screen canvas: a table of screen
 * components, one of which is current, receives all key and pointer input and is painted by a
 * background frame loop. Each frame the loop paints the current screen, ticks it with the key
 * states, takes any command it raised and dispatches that command by id to change settings, open
 * books, edit bookmarks and journal entries, or move between screens. Screen changes go through
 * switchScreen, which reconfigures the one shared list menu for the many screens that reuse it
 * and, when asked, pushes the screen being left and its selection onto a history stack. Back
 * commands pop that stack, so the order of remembered and unremembered switches decides where each
 * back lands. On first start only the language chooser exists; the remaining screens are built
 * once a language is picked.
 */
package valledor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import app.text.IntPairQueue;
import app.text.TextFileLoader;
import valledor.EntryList;
import valledor.ValleDor;
import valledor.ReadingEntry;

/**
 * The constructor starts the frame thread, and stop ends it by setting the stopped flag, which the
 * loop checks before each frame and before it sleeps.
 */
public final class ReaderCanvas extends GameCanvas implements Runnable {
   /**
    * Running counter for command ids; each cmd field below takes 32 plus its value and then
    * increments it, so the ids run from 32 (cmdKeysBound) upward in declaration order.
    */
   private static int idCounter = 0;
   /**
    * Static initialisers run in textual order, so these ids depend on where each field sits
    * relative to the static block below.
    */
   private static int cmdKeysBound = 32 + idCounter++;
   private static int cmdLanguageChosen = 32 + idCounter++;
   private static int cmdMainMenu = 32 + idCounter++;
   private static int cmdBrowserMenu = 32 + idCounter++;
   private static int cmdBookMenu = 32 + idCounter++;
   private static int cmdOpenBrowserMenu = 32 + idCounter++;
   private static int cmdOpenBookMenu = 32 + idCounter++;

   static {
      // this id is skipped
      idCounter++;
   }

   /**
    * Because the block above skipped 39, the ids resume at 40 here and end with cmdCancel at 53.
    */
   private static int cmdBookmarkAction = 32 + idCounter++;
   private static int cmdJournalAction = 32 + idCounter++;
   private static int cmdReadScroll = 32 + idCounter++;
   private static int cmdBookmarkOpen = 32 + idCounter++;
   private static int cmdJournalOpen = 32 + idCounter++;
   private static int cmdSettingsMenu = 32 + idCounter++;
   private static int cmdTextLangSet = 32 + idCounter++;
   private static int cmdUiLangSet = 32 + idCounter++;
   private static int cmdCodingSet = 32 + idCounter++;
   private static int cmdScrollModeSet = 32 + idCounter++;
   static final int cmdBack = 32 + idCounter++;
   private static int cmdDone = 32 + idCounter++;
   private static int cmdAccept = 32 + idCounter++;
   private static int cmdCancel = 32 + idCounter++;
   /**
    * Screen index counter; the static block below moves it to 1, so screenKeyBinding is 1,
    * screenMain 2 and so on up to screenScrollMode at 19, giving screenCount 20.
    */
   private static int screenCounter = 0;

   static {
      // index 0 is kept for the first-start language menu
      screenCounter = 1;
   }

   private static int screenKeyBinding = screenCounter++;
   private static int screenMain = screenCounter++;
   private static int screenSettings = screenCounter++;
   private static int screenBookmarks = screenCounter++;
   private static int screenJournal = screenCounter++;
   private static int screenBrowserMenu = screenCounter++;
   private static int screenBookMenu = screenCounter++;
   private static int screenBookmarkMenu = screenCounter++;
   private static int screenJournalMenu = screenCounter++;
   private static int screenReadProgress = screenCounter++;
   private static int screenBrowser = screenCounter++;
   static final int screenReader = screenCounter++;
   private static int screenText = screenCounter++;
   private static int screenShared = screenCounter++;
   private static int screenCoding = screenCounter++;
   private static int screenInterfaceLang = screenCounter++;
   private static int screenTextLang = screenCounter++;
   private static int screenLoading = screenCounter++;
   private static int screenScrollMode = screenCounter++;
   /**
    * Array length for screens; it is one past the last index because slot 0 is the first-start
    * language menu.
    */
   private static int screenCount = screenCounter;
   /**
    * Indexed by the screen constants; several slots hold the same sharedMenu object, so its title,
    * lines and commands must be reset whenever one of those slots becomes current.
    */
   private Component[] screens;
   private int currentScreen;
   private int width;
   private int height;
   private Graphics graphics;
   /**
    * Back stack of (screen, selection) pairs, pushed by switchScreen when remember is true and
    * popped by goBack; a selection of -1 marks a screen that is not a ScrollList.
    */
   private IntPairQueue history;
   private Thread thread;
   private boolean stopped;
   private KeyBindingScreen keyBindingScreen;
   private ScrollList mainMenu;
   private String[] mainMenuItems;
   private ScrollList progressMenu;
   private String[] progressItems;
   private ScrollList sharedMenu;
   private FileBrowser fileBrowser;
   private ListMenu browserMenu;
   private ListMenu bookMenu;
   private ListMenu bookmarkMenu;
   private ListMenu journalMenu;
   /**
    * The open book's view; the loop reads and moves its line position for the progress menu and
    * builds bookmark and journal entries from it.
    */
   private StatusBar reader;
   private ScreenPanel textPanel;
   private ProgressBar progressBar;
   private ValleDor midlet;
   /**
    * Path of the book passed to openBook; the book menu only builds bookmark or journal entries
    * when it is non-null.
    */
   private String bookPath;
   private String[] languageNames = new String[]{"Русский", "Китайский"};
   private String[] settingsItems;
   private String[] languageChoices;
   private String[] scrollModes;

   /**
    * Builds only the language chooser when ValleDor.isNewRecord is set; otherwise it builds every
    * screen and opens the main menu, then lays out the first screen and starts the frame thread.
    */
   public ReaderCanvas(final ValleDor midlet) {
      // GameCanvas(false) leaves key events unsuppressed, so keyPressed below still receives
      // presses alongside the getKeyStates polling in the loop.
      super(false);
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.hasPointerEvents();
      ValleDor.hasPointerMotion = this.hasPointerMotionEvents();
      // Settings are loaded before any screen is built, because buildScreens translates labels and
      // later reads indexes such as langIndex.
      midlet.loadSettings();
      this.sharedMenu = new ScrollList(this.width, this.height);
      this.sharedMenu.title = "Язык";
      this.sharedMenu.lines = this.languageNames;
      this.sharedMenu.style = 1;
      // Choosing a language raises cmdLanguageChosen, which the loop handles by building the
      // remaining screens.
      this.sharedMenu.selectResult = cmdLanguageChosen;
      this.screens = new Component[screenCount];
      this.history = new IntPairQueue();
      // Slot 0 and screenShared both refer to the shared menu, so it can act as the first-start
      // chooser before buildScreens has filled the other slots.
      this.screens[0] = this.sharedMenu;
      this.screens[screenShared] = this.sharedMenu;
      if (ValleDor.isNewRecord) {
         this.currentScreen = 0;
      } else {
         this.buildScreens();
         this.currentScreen = screenMain;
      }

      this.screens[this.currentScreen].layout();
      this.screens[this.currentScreen].markDirty();
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Creates the key-binding screen, menus, file browser, reader, text panel and progress bar, and
    * fills their screen slots; labels go through ValleDor.translate, so this must run after the
    * interface language is loaded.
    */
   private void buildScreens() {
      this.keyBindingScreen = new KeyBindingScreen(this.width, this.height, cmdKeysBound);
      this.mainMenuItems = new String[]{
         ValleDor.translate("Открыть"),
         ValleDor.translate("Журнал"),
         ValleDor.translate("Закладка"),
         ValleDor.translate("Настройки"),
         ValleDor.translate("Автор"),
         ValleDor.translate("Выход")
      };
      this.mainMenu = new ScrollList(this.width, this.height);
      this.mainMenu.title = "ValleDor";
      this.mainMenu.lines = this.mainMenuItems;
      this.mainMenu.style = 1;
      this.mainMenu.selectResult = cmdMainMenu;
      this.fileBrowser = new FileBrowser(this.width, this.height);
      // The browser's left soft key raises cmdOpenBrowserMenu, which opens the browser options
      // menu over it.
      this.fileBrowser.setLeftCommand(ValleDor.translate("Настройки"), cmdOpenBrowserMenu);
      this.fileBrowser.listener = this;
      this.reader = new StatusBar(this.width, this.height);
      // The reader raises cmdOpenBookMenu when its menu key is used, opening the book options
      // menu.
      this.reader.menuCommand = cmdOpenBookMenu;
      String[] browserItems = new String[]{
         ValleDor.translate("Запомнить папку"),
         ValleDor.translate("На главную"),
         ValleDor.translate("В корень диска"),
         ValleDor.translate("Журнал"),
         ValleDor.translate("Закладка"),
         ValleDor.translate("Настройки"),
         ValleDor.translate("Главное Меню"),
         ValleDor.translate("Назад"),
         ValleDor.translate("Выход")
      };
      this.browserMenu = new ListMenu(this.width, this.height);
      this.browserMenu.items = browserItems;
      this.browserMenu.selectCommand = cmdBrowserMenu;
      this.browserMenu.backCommand = cmdBack;
      String[] bookItems = new String[]{
         ValleDor.translate("Перейти..."),
         ValleDor.translate("Цвет. Схема"),
         ValleDor.translate("Размер текста"),
         ValleDor.translate("Добавить закладку"),
         ValleDor.translate("Закрыть книгу"),
         ValleDor.translate("Назад")
      };
      this.bookMenu = new ListMenu(this.width, this.height);
      this.bookMenu.items = bookItems;
      this.bookMenu.selectCommand = cmdBookMenu;
      this.bookMenu.backCommand = cmdBack;
      String[] bookmarkActions = new String[]{
         ValleDor.translate("Чтение"),
         ValleDor.translate("Удалить"),
         ValleDor.translate("Удалить всё"),
         ValleDor.translate("Назад")
      };
      this.bookmarkMenu = new ListMenu(this.width, this.height);
      this.bookmarkMenu.items = bookmarkActions;
      this.bookmarkMenu.selectCommand = cmdBookmarkAction;
      this.bookmarkMenu.backCommand = cmdBack;
      String[] journalActions = new String[]{
         ValleDor.translate("Чтение"),
         ValleDor.translate("Очистить журнал"),
         ValleDor.translate("Назад")
      };
      this.journalMenu = new ListMenu(this.width, this.height);
      this.journalMenu.items = journalActions;
      this.journalMenu.selectCommand = cmdJournalAction;
      this.journalMenu.backCommand = cmdBack;
      this.progressItems = new String[]{
         ValleDor.translate("В начало"),
         ValleDor.translate("Вверх"),
         ValleDor.translate("Больше вверх"),
         ValleDor.translate("Вниз"),
         ValleDor.translate("Больше вниз"),
         ValleDor.translate("В конец")
      };
      // Built with half the screen height, so the reader stays partly visible while the position
      // menu is shown; with a height of 320 that half is 160.
      this.progressMenu = new ScrollList(this.height >> 1, this.width, this.height >> 1, this.width, this.height);
      this.progressMenu.title = "";
      this.progressMenu.lines = this.progressItems;
      this.progressMenu.style = 0;
      this.progressMenu.selectResult = cmdReadScroll;
      // Accept keeps the position chosen from this menu and Cancel restores the line saved when it
      // opened; both are handled in the loop.
      this.progressMenu.setRightCommand(ValleDor.translate("Принять"), cmdAccept);
      this.progressMenu.setLeftCommand(ValleDor.translate("Отмена"), cmdCancel);
      this.textPanel = new ScreenPanel(this.width, this.height);
      this.settingsItems = new String[]{
         ValleDor.translate("Кодировка"),
         ValleDor.translate("Язык интерфейса"),
         ValleDor.translate("Язык текста"),
         ValleDor.translate("Цвет. Схема"),
         ValleDor.translate("Размер шрифта"),
         ValleDor.translate("Переназначить софты"),
         ValleDor.translate("Настр. прокрутки")
      };
      this.languageChoices = new String[]{
         ValleDor.translate("Русский"),
         ValleDor.translate("Китайский")
      };
      this.scrollModes = new String[]{
         ValleDor.translate("Листанием "),
         ValleDor.translate("Перетаскиванием")
      };
      this.progressBar = new ProgressBar(this.width, this.height);
      this.screens[screenKeyBinding] = this.keyBindingScreen;
      this.screens[screenMain] = this.mainMenu;
      this.screens[screenBrowserMenu] = this.browserMenu;
      this.screens[screenBookMenu] = this.bookMenu;
      this.screens[screenBrowser] = this.fileBrowser;
      this.screens[screenReader] = this.reader;
      this.screens[screenText] = this.textPanel;
      // Settings, the option lists, bookmarks and journal all map to sharedMenu; switchScreen or
      // openMenu sets its content each time one of them is shown.
      this.screens[screenSettings] = this.sharedMenu;
      this.screens[screenInterfaceLang] = this.sharedMenu;
      this.screens[screenTextLang] = this.sharedMenu;
      this.screens[screenCoding] = this.sharedMenu;
      this.screens[screenScrollMode] = this.sharedMenu;
      this.screens[screenLoading] = this.progressBar;
      this.screens[screenReadProgress] = this.progressMenu;
      this.screens[screenBookmarks] = this.sharedMenu;
      this.screens[screenJournal] = this.sharedMenu;
      this.screens[screenBookmarkMenu] = this.bookmarkMenu;
      this.screens[screenJournalMenu] = this.journalMenu;
   }

   public final Thread getThread() {
      return this.thread;
   }

   /**
    * Points the shared menu at the given title, lines and commands, then navigates with history so
    * back returns to the screen that opened it.
    */
   private void openMenu(int screen, String title, String[] lines, int selectCommand, int backCommand) {
      this.sharedMenu.title = title;
      this.sharedMenu.lines = lines;
      this.sharedMenu.selectResult = selectCommand;
      this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), backCommand);
      this.navigate(screen);
   }

   /**
    * Shows a message on the text panel; kind and command are passed to its soft key, and the
    * screen it replaces goes onto the history stack.
    */
   public final void showText(String text, int kind, int command) {
      this.textPanel.topPanel.setText(text.toCharArray(), 0);
      this.textPanel.setSoftKey(kind, command);
      this.navigate(screenText);
   }

   /**
    * Clears the outgoing screen's dirty mark, makes screen current, refills the shared menu for
    * settings and option lists, optionally remembers the outgoing screen, then lays out and marks
    * the new screen for repaint. A non-negative selection is applied only when the new screen is a
    * ScrollList.
    */
   final void switchScreen(int screen, int selection, boolean remember) {
      int previous = this.currentScreen;
      // The previous screen's selection is read further down; clearing its dirty mark does not
      // affect that.
      this.screens[this.currentScreen].clearDirty();
      this.currentScreen = screen;
      if (this.currentScreen == screenSettings) {
         this.sharedMenu.title = ValleDor.translate("Настройки");
         this.sharedMenu.lines = this.settingsItems;
         this.sharedMenu.selectResult = cmdSettingsMenu;
         this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), cmdBack);
      } else if (this.currentScreen != screenReader) {
         // Each option list sets both its lines and its select command, so one shared menu object
         // can report which list a choice came from.
         if (this.currentScreen == screenTextLang) {
            this.sharedMenu.title = ValleDor.translate("Язык текста");
            this.sharedMenu.lines = this.languageNames;
            this.sharedMenu.selectResult = cmdTextLangSet;
            this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), cmdBack);
         } else if (this.currentScreen == screenInterfaceLang) {
            this.sharedMenu.title = ValleDor.translate("Язык интерфейса");
            this.sharedMenu.lines = this.languageChoices;
            this.sharedMenu.selectResult = cmdUiLangSet;
            this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), cmdBack);
         } else if (this.currentScreen == screenCoding) {
            this.sharedMenu.title = ValleDor.translate("Кодировка");
            this.sharedMenu.lines = TextFileLoader.ENCODINGS;
            this.sharedMenu.selectResult = cmdCodingSet;
            this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), cmdBack);
         } else if (this.currentScreen == screenScrollMode) {
            this.sharedMenu.title = ValleDor.translate("Тачскрин");
            this.sharedMenu.lines = this.scrollModes;
            this.sharedMenu.selectResult = cmdScrollModeSet;
            this.sharedMenu.setLeftCommand(ValleDor.translate("Назад"), cmdBack);
         } else if (this.currentScreen == screenJournal) {
            // Journal and bookmarks only refresh their lines here and keep the title and commands
            // that openMenu set, so returning to them after a deletion shows the current entries.
            String[] lines = journalItems();
            this.sharedMenu.lines = lines;
            this.sharedMenu.layout();
            this.sharedMenu.setDirty(true);
         } else if (this.currentScreen == screenBookmarks) {
            String[] lines = bookmarkItems();
            this.sharedMenu.lines = lines;
            this.sharedMenu.layout();
            this.sharedMenu.setDirty(true);
         }
      }

      // Saving the selected index lets a back restore the cursor; for example leaving settings at
      // item 2 pushes (screenSettings, 2), and the back later calls switchScreen(screenSettings,
      // 2, false).
      if (remember && previous >= 0) {
         if (this.screens[previous] instanceof ScrollList) {
            int previousSelection = ((ScrollList) this.screens[previous]).getSelectedIndex();
            this.history.push(previous, previousSelection);
         } else {
            this.history.push(previous, -1);
         }
      }

      this.screens[this.currentScreen].layout();
      this.screens[this.currentScreen].markDirty();
      // Selection is applied after layout so the index refers to the lines just set.
      if (selection >= 0 && this.screens[this.currentScreen] instanceof ScrollList) {
         ((ScrollList) this.screens[this.currentScreen]).selectIndex(selection);
      }
   }

   /**
    * Opens a screen with history; the option lists preselect the current setting, such as
    * ValleDor.encodingIndex for the encoding list, and all other screens keep their own selection.
    */
   private void navigate(int screen) {
      if (screen == screenTextLang) {
         this.switchScreen(screen, ValleDor.textLangIndex, true);
      } else if (screen == screenInterfaceLang) {
         this.switchScreen(screen, ValleDor.langIndex, true);
      } else if (screen == screenCoding) {
         this.switchScreen(screen, ValleDor.encodingIndex, true);
      } else if (screen == screenScrollMode) {
         this.switchScreen(screen, ValleDor.touchScrollMode, true);
      } else {
         this.switchScreen(screen, -1, true);
      }
   }

   public final void keyPressed(int keyCode) {
      // The raw key code and its game action are both forwarded, so each screen can handle soft
      // keys and directions.
      int gameAction = this.getGameAction(keyCode);
      this.screens[this.currentScreen].onKeyEvent(keyCode, gameAction);
   }

   public final void pointerPressed(int x, int y) {
      this.screens[this.currentScreen].onPointerPressed(x, y);
   }

   public final void pointerReleased(int x, int y) {
      this.screens[this.currentScreen].onPointerReleased(x, y);
   }

   public final void pointerDragged(int x, int y) {
      this.screens[this.currentScreen].onPointerDragged(x, y);
   }

   /**
    * When the canvas becomes visible again full-screen mode is requested again and the current
    * screen is marked for a full repaint.
    */
   public final void showNotify() {
      this.setFullScreenMode(true);
      this.screens[this.currentScreen].markDirty();
   }

   /**
    * Frame loop: paint, flush, tick, then take at most one command per frame from the current
    * screen and dispatch it. Commands are compared against the id fields one by one, and an id
    * that matches none is ignored.
    */
   public final void run() {
      ReaderCanvas canvas = this;
      long frameStart = 0L;

      while (!this.stopped) {
         frameStart = System.currentTimeMillis();
         canvas.screens[canvas.currentScreen].paint(canvas.graphics);
         canvas.flushGraphics();
         // The screen is ticked after painting, so changes made in this tick appear in the next
         // frame.
         canvas.screens[canvas.currentScreen].onTick(canvas.getKeyStates());
         int command = canvas.screens[canvas.currentScreen].takeCommand();
         if (command == cmdLanguageChosen) {
            ValleDor.langIndex = canvas.sharedMenu.getSelectedIndex();
            ValleDor.textLangIndex = ValleDor.langIndex;
            // Text language 0 pairs with encoding 0 and any other with encoding 5; both indexes
            // are the values stored in ValleDor.
            if (ValleDor.textLangIndex == 0) {
               ValleDor.encodingIndex = 0;
            } else {
               ValleDor.encodingIndex = 5;
            }

            canvas.midlet.loadLanguage();
            // This is where the full screen set is first built, after loadLanguage, so all labels
            // come out in the chosen language.
            canvas.buildScreens();
            canvas.navigate(screenKeyBinding);
         } else if (command == cmdKeysBound) {
            canvas.navigate(screenMain);
         } else if (command == cmdMainMenu) {
            int selected = canvas.mainMenu.getSelectedIndex();
            if (selected == 0) {
               try {
                  // The browser reopens its previous location and falls back to the drive roots
                  // when reopen returns false.
                  if (!canvas.fileBrowser.reopen()) {
                     canvas.fileBrowser.loadRoots();
                  }
                  canvas.navigate(screenBrowser);
               } catch (IOException e) {
                  canvas.showText(ValleDor.translate("IOException"), 0, cmdBack);
               } catch (SecurityException e) {
                  canvas.showText(ValleDor.translate("SecurityException"), 0, cmdBack);
               }
            } else if (selected == 1) {
               canvas.showJournal();
            } else if (selected == 2) {
               canvas.showBookmarks();
            } else if (selected == 3) {
               canvas.navigate(screenSettings);
            } else if (selected == 4) {
               try {
                  // The about text resource is chosen by interface language: index 0 reads
                  // about_en, any other index reads about_cn.
                  char[] aboutText = TextFileLoader.readUnicode(
                     canvas.getClass()
                        .getResourceAsStream(ValleDor.langIndex == 0 ? "/docs/about_en.txt" : "/docs/about_cn.txt")
                  );
                  canvas.textPanel.topPanel.setText(aboutText, 0);
                  canvas.textPanel.setSoftKey(0, cmdBack);
                  canvas.navigate(screenText);
               } catch (Exception e) {
                  // Any failure while loading the about text shows an error message with kind 1
                  // instead.
                  canvas.showText(ValleDor.translate("DoAboutError"), 1, cmdBack);
               }
            } else if (selected == 5) {
               canvas.exitApp();
            }
         } else if (command == cmdOpenBrowserMenu) {
            canvas.navigate(screenBrowserMenu);
         } else if (command == cmdOpenBookMenu) {
            canvas.navigate(screenBookMenu);
         } else if (command == cmdBrowserMenu) {
            int selected = canvas.browserMenu.getSelectedIndex();
            if (selected == 0) {
               // The remembered folder is the literal "roots" at the top level and otherwise the
               // open connection's URL.
               if (canvas.fileBrowser.atRoot) {
                  ValleDor.currentRoot = "roots";
               } else {
                  ValleDor.currentRoot = canvas.fileBrowser.connection.getURL();
               }

               // cmdDone pops two history entries, text panel then browser menu, so the user lands
               // back in the browser; the menu pushed (browser, -1) when it opened.
               canvas.showText(ValleDor.translate("Выполнено"), 0, cmdDone);
            } else if (selected == 1) {
               // Switching without remembering replaces the browser menu in place, so the history
               // entry left by opening the menu still points at the browser.
               canvas.switchScreen(screenBrowser, -1, false);

               try {
                  if (!canvas.fileBrowser.reopen()) {
                     canvas.fileBrowser.loadRoots();
                  }
               } catch (IOException e) {
                  canvas.showText(ValleDor.translate("IOException"), 0, cmdBack);
               } catch (SecurityException e) {
                  canvas.showText(ValleDor.translate("SecurityException"), 0, cmdBack);
               }
            } else if (selected == 2) {
               canvas.switchScreen(screenBrowser, -1, false);
               canvas.fileBrowser.loadRoots();
            } else if (selected == 3) {
               // Popping the browser menu first puts the browser, not its menu, under the journal
               // in the history stack.
               backFrom(canvas);
               canvas.showJournal();
            } else if (selected == 4) {
               backFrom(canvas);
               canvas.showBookmarks();
            } else if (selected == 5) {
               // Settings replace the browser menu without a new entry, so back from settings
               // returns to the browser.
               canvas.switchScreen(screenSettings, -1, false);
            } else if (selected == 6) {
               canvas.switchScreen(screenMain, -1, false);
            } else if (selected == 7) {
               canvas.switchScreen(screenBrowser, -1, false);
            } else if (selected == 8) {
               canvas.exitApp();
            }
         } else if (command == cmdBookMenu) {
            int selected = canvas.bookMenu.getSelectedIndex();
            if (selected == 0) {
               // Not remembered, so Accept or Cancel pops straight back to the reader that opened
               // the book menu.
               canvas.switchScreen(screenReadProgress, -1, false);
               canvas.progressMenu.title = ValleDor.translate("Текущий") + " " + canvas.reader.progressPercent() + "%";
               // The line is saved only once per visit; repeated scrolling keeps the original line
               // until Accept clears the flag or Cancel restores it.
               if (!canvas.reader.hasSavedLine) {
                  canvas.reader.savedLine = canvas.reader.currentLine;
                  canvas.reader.hasSavedLine = true;
               }
            } else if (selected == 1) {
               canvas.cycleTheme();
            } else if (selected == 2) {
               backFrom(canvas);
               canvas.navigate(screenLoading);
               (new RedrawThread(canvas)).start();
            } else if (selected == 3) {
               if (canvas.bookPath != null) {
                  ReadingEntry entry = new ReadingEntry(
                     canvas.bookPath, canvas.reader.currentLineText(), canvas.reader.currentLineStart(), ValleDor.encodingIndex, ValleDor.textLangIndex, canvas.reader.charCount()
                  );
                  // The success or failure message depends on the boolean add returns; a missing
                  // book path always takes the failure message.
                  if (ValleDor.favorites.add(entry)) {
                     backFrom(canvas);
                     canvas.showText(ValleDor.translate("Закладка создана"), 0, cmdBack);
                  } else {
                     backFrom(canvas);
                     canvas.showText(ValleDor.translate("Закладка не создана"), 1, cmdBack);
                  }
               } else {
                  backFrom(canvas);
                  canvas.showText(ValleDor.translate("Закладка не создана"), 1, cmdBack);
               }
            } else if (selected == 4) {
               if (canvas.bookPath != null) {
                  ReadingEntry entry = new ReadingEntry(
                     canvas.bookPath, canvas.reader.currentLineText(), canvas.reader.currentLineStart(), ValleDor.encodingIndex, ValleDor.textLangIndex, canvas.reader.charCount()
                  );
                  // Closing the book records its position in the journal before the text is
                  // cleared.
                  ValleDor.history.add(entry);
               }

               // Two pops: first the book menu, then the screen beneath it in the history stack.
               backFrom(canvas);
               backFrom(canvas);
               canvas.reader.clearText();
            } else if (selected == 5) {
               backFrom(canvas);
            }
         } else if (command == cmdSettingsMenu) {
            int selected = canvas.sharedMenu.getSelectedIndex();
            if (selected == 0) {
               canvas.navigate(screenCoding);
            } else if (selected == 1) {
               canvas.navigate(screenInterfaceLang);
            } else if (selected == 2) {
               canvas.navigate(screenTextLang);
            } else if (selected == 3) {
               canvas.cycleTheme();
            } else if (selected == 4) {
               // Font scale cycles 0, 1, 2, 0.
               if (ValleDor.zoomLevel < 2) {
                  ValleDor.zoomLevel++;
               } else {
                  ValleDor.zoomLevel = 0;
               }

               Component.applyFontScheme(ValleDor.zoomLevel);
               // The shared menu is relaid out in the new font and item 4 is reselected so the
               // cursor stays on the font size entry.
               canvas.screens[canvas.currentScreen].layout();
               canvas.screens[canvas.currentScreen].setDirty(true);
               canvas.sharedMenu.selectIndex(4);
            } else if (selected == 5) {
               // Reaching the key-binding screen from settings makes it raise cmdBack, which pops
               // back to settings instead of going to the main menu as on first start.
               canvas.keyBindingScreen.doneCommand = cmdBack;
               canvas.navigate(screenKeyBinding);
            } else if (selected == 6) {
               canvas.navigate(screenScrollMode);
            }
         } else if (command == cmdBack) {
            backFrom(canvas);
         } else if (command == cmdDone) {
            // Used after a confirmation reached from a menu, this leaves both the message and the
            // menu that led to it.
            backFrom(canvas);
            backFrom(canvas);
         } else if (command == cmdTextLangSet) {
            ValleDor.textLangIndex = canvas.sharedMenu.getSelectedIndex();
            backFrom(canvas);
         } else if (command == cmdUiLangSet) {
            ValleDor.langIndex = canvas.sharedMenu.getSelectedIndex();
            backFrom(canvas);
         } else if (command == cmdScrollModeSet) {
            ValleDor.touchScrollMode = canvas.sharedMenu.getSelectedIndex();
            backFrom(canvas);
         } else if (command == cmdCancel) {
            // Cancel restores the line saved when the position menu opened; Accept only clears the
            // saved flag, keeping the new position.
            canvas.reader.restoreSavedLine();
            backFrom(canvas);
         } else if (command == cmdAccept) {
            canvas.reader.hasSavedLine = false;
            backFrom(canvas);
         } else if (command == cmdReadScroll) {
            // Position moves are ignored when the whole book fits on one page.
            if (canvas.reader.lineCount() > canvas.reader.linesPerPage) {
               int selected = canvas.progressMenu.getSelectedIndex();
               int lineBefore = canvas.reader.currentLine;
               if (selected == 0) {
                  canvas.reader.seekPercent(0);
               } else if (selected == 1) {
                  // A 1% or 10% step can be smaller than a line in a short book; if seekPercent
                  // left currentLine unchanged, a single line or page step is used so each press
                  // still moves.
                  canvas.reader.seekPercent(canvas.reader.progressPercent() - 1);
                  if (canvas.reader.currentLine == lineBefore) {
                     canvas.reader.prevLine();
                  }
               } else if (selected == 2) {
                  canvas.reader.seekPercent(canvas.reader.progressPercent() - 10);
                  if (canvas.reader.currentLine == lineBefore) {
                     canvas.reader.prevPage();
                  }
               } else if (selected == 3) {
                  canvas.reader.seekPercent(canvas.reader.progressPercent() + 1);
                  if (canvas.reader.currentLine == lineBefore) {
                     canvas.reader.nextLine();
                  }
               } else if (selected == 4) {
                  canvas.reader.seekPercent(canvas.reader.progressPercent() + 10);
                  if (canvas.reader.currentLine == lineBefore) {
                     canvas.reader.nextPage();
                  }
               } else if (selected == 5) {
                  canvas.reader.seekPercent(100);
               }

               canvas.progressMenu.title = ValleDor.translate("Текущий") + " " + canvas.reader.progressPercent() + "%";
               canvas.reader.setDirty(true);
               canvas.progressMenu.setDirty(true);
               // The reader is painted directly because the current screen is the half-height
               // progress menu, and the reader behind it must show the new position.
               canvas.reader.paint(canvas.graphics);
            }
         } else if (command == cmdCodingSet) {
            ValleDor.encodingIndex = canvas.sharedMenu.getSelectedIndex();
            backFrom(canvas);
         } else if (command == cmdBookmarkOpen) {
            // With no bookmarks the list shows only a placeholder line, so the action menu opens
            // only when there are real entries.
            if (ValleDor.favorites.items.size() > 0) {
               canvas.navigate(screenBookmarkMenu);
            }
         } else if (command == cmdJournalOpen) {
            if (ValleDor.history.items.size() > 0) {
               canvas.navigate(screenJournalMenu);
            }
         } else if (command == cmdBookmarkAction) {
            // Two selections are combined: the action menu gives the action and the shared menu,
            // still holding the bookmark list, gives which bookmark.
            int action = canvas.bookmarkMenu.getSelectedIndex();
            int selected = canvas.sharedMenu.getSelectedIndex();
            if (action == 0) {
               ReadingEntry entry = ValleDor.favorites.getEntry(selected);
               // Popping the action menu before openBook puts the bookmark list under the loading
               // screen in history.
               backFrom(canvas);
               ValleDor.textLangIndex = entry.textLangIndex;
               ValleDor.encodingIndex = entry.encodingIndex;
               canvas.openBook(entry.title, entry.position);
            } else if (action == 1) {
               EntryList favorites = ValleDor.favorites;
               // The index is bounds-checked before removal, and the list is refreshed before the
               // pop so the bookmarks screen shows the change.
               if (selected >= 0 && selected < favorites.items.size()) {
                  favorites.items.removeElementAt(selected);
               }
               String[] lines = bookmarkItems();
               canvas.sharedMenu.lines = lines;
               canvas.sharedMenu.layout();
               canvas.sharedMenu.setDirty(true);
               backFrom(canvas);
            } else if (action == 2) {
               ValleDor.favorites.items.removeAllElements();
               String[] lines = bookmarkItems();
               canvas.sharedMenu.lines = lines;
               canvas.sharedMenu.layout();
               canvas.sharedMenu.setDirty(true);
               backFrom(canvas);
            } else if (action == 3) {
               backFrom(canvas);
            }
         } else if (command == cmdJournalAction) {
            int action = canvas.journalMenu.getSelectedIndex();
            int selected = canvas.sharedMenu.getSelectedIndex();
            if (action == 0) {
               // Journal entries open exactly like bookmarks, restoring their text language and
               // encoding before loading.
               ReadingEntry entry = ValleDor.history.getEntry(selected);
               backFrom(canvas);
               ValleDor.textLangIndex = entry.textLangIndex;
               ValleDor.encodingIndex = entry.encodingIndex;
               canvas.openBook(entry.title, entry.position);
            } else if (action == 1) {
               ValleDor.history.items.removeAllElements();
               String[] lines = journalItems();
               canvas.sharedMenu.lines = lines;
               canvas.sharedMenu.layout();
               canvas.sharedMenu.setDirty(true);
               backFrom(canvas);
            } else if (action == 2) {
               backFrom(canvas);
            }
         }

         // Frames are paced to about 100 ms: a frame that took 30 ms sleeps 70 ms, and one taking
         // 100 ms or more still sleeps 10 ms.
         if (!canvas.stopped) {
            long elapsed = System.currentTimeMillis() - frameStart;

            try {
               if (elapsed < 100L) {
                  Thread.sleep(100L - elapsed);
               } else {
                  Thread.sleep(10L);
               }
            } catch (InterruptedException e) {
            }
         }
      }
   }

   /**
    * Shows the loading screen with history and starts a FileLoader thread for the path at the
    * given position; bookPath is kept for later bookmark and journal entries.
    */
   public final void openBook(String path, int position) {
      this.navigate(screenLoading);
      this.bookPath = path;
      (new FileLoader(this, path, position)).start();
   }

   private void cycleTheme() {
      // Advances through ColorSchemes.colorSchemes and wraps to 0; with three schemes index 2
      // becomes 0. The current screen is then repainted in the new colours.
      if (ValleDor.colorSchemeIndex < ColorSchemes.colorSchemes.length - 1) {
         ValleDor.colorSchemeIndex++;
      } else {
         ValleDor.colorSchemeIndex = 0;
      }

      Component.applyColorScheme(ValleDor.colorSchemeIndex);
      this.screens[this.currentScreen].setDirty(true);
   }

   private void showBookmarks() {
      String[] lines = bookmarkItems();
      this.openMenu(screenBookmarks, ValleDor.translate("Закладка"), lines, cmdBookmarkOpen, cmdBack);
   }

   private void exitApp() {
      this.midlet.destroyApp(true);
   }

   /**
    * Also closes the browser's connection and clears the reader's text; the loop exits after its
    * current frame and the thread reference is dropped.
    */
   public final void stop() {
      // before the first-start language choice the screens are not built yet
      if (this.fileBrowser != null) {
         this.fileBrowser.closeConnection();
         this.reader.clearText();
      }
      this.stopped = true;
      this.thread = null;
   }

   private void showJournal() {
      String[] lines = journalItems();
      this.openMenu(screenJournal, ValleDor.translate("Журнал"), lines, cmdJournalOpen, cmdBack);
   }

   /**
    * Pops the newest (screen, selection) pair from the history stack and shows that screen with
    * the saved selection without pushing a new entry; this relies on a remembered screen being on
    * the stack.
    */
   private void goBack() {
      IntPairQueue queue = this.history;
      int[] entry = null;
      if (queue.lastIndex >= 0) {
         entry = new int[]{queue.keys[queue.lastIndex], queue.values[queue.lastIndex]};
         queue.lastIndex--;
      }
      this.switchScreen(entry[0], entry[1], false);
   }

   /**
    * One line per bookmark, made of the file's base name, its percent and its excerpt; with no
    * bookmarks it returns a single translated placeholder line.
    */
   private static String[] bookmarkItems() {
      int count = ValleDor.favorites.items.size();
      String[] lines;
      if (count > 0) {
         lines = new String[count];

         for (int i = 0; i < count; i++) {
            ReadingEntry entry = ValleDor.favorites.getEntry(i);
            lines[i] = ValleDor.baseName(entry.title) + " " + entry.getPercent() + "% " + entry.excerpt;
         }
      } else {
         lines = new String[]{ValleDor.translate("Нет закладок")};
      }

      return lines;
   }

   /**
    * Builds journal lines the same way as bookmarkItems, returning a single placeholder line when
    * the journal is empty.
    */
   private static String[] journalItems() {
      int count = ValleDor.history.items.size();
      String[] lines;
      if (count > 0) {
         lines = new String[count];

         for (int i = 0; i < count; i++) {
            ReadingEntry entry = ValleDor.history.getEntry(i);
            lines[i] = ValleDor.baseName(entry.title) + " " + entry.getPercent() + "% " + entry.excerpt;
         }
      } else {
         lines = new String[]{ValleDor.translate("Пустой журнал")};
      }

      return lines;
   }

   /**
    * Static accessor that lets other classes in the package reach the canvas's reader.
    */
   static TextViewer getReader(ReaderCanvas canvas) {
      return canvas.reader;
   }

   /**
    * Static entry point for one history pop, used by the frame loop and open to other classes in
    * the package.
    */
   static void backFrom(ReaderCanvas canvas) {
      canvas.goBack();
   }
}
