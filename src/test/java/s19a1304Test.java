/*
 * Tests the memo pad by starting the JavaFX toolkit once, then building a fresh app before each
 * test and calling its start with a new Stage on the FX thread, and hiding every window after each
 * test. Each test body runs inside fx, which queues the work on the FX thread and waits for it, so
 * controls are touched only there. Helpers read the app's own fields and fire buttons and menu
 * items directly, while dialogs are found as Stages owned by the app's stage.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the memo pad as main does (its start on the JavaFX thread) and drives it through its own
 * controls: one test a job.
 */
class s19a1304Test {
	s19a1304 app;

	/**
	 * Lets test lambdas throw checked exceptions, which Runnable does not allow.
	 */
	interface FxAction {
		void run() throws Exception;
	}

	@BeforeAll
	static void startToolkit() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		// Platform.startup may run only once per JVM, hence a static @BeforeAll; the latch blocks
		// until the toolkit is ready.
		Platform.startup(started::countDown);
		started.await();
		// Without this, hiding the last window after a test could shut the toolkit down, and later
		// fx calls would not run.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void startApp() throws Exception {
		app = new s19a1304();
		fx(() -> app.start(new Stage()));
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Copied first because hiding a window removes it from Window.getWindows() while the loop
		// walks it.
		fx(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
	}

	static void fx(FxAction action) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try{
				action.run();
				done.complete(null);
			}catch(Throwable t){
				done.completeExceptionally(t);
			}
		});
		try{
			// A hung action fails the test with a TimeoutException after 20 seconds; Errors such
			// as assertion failures are rethrown as they are, so their messages reach the report.
			done.get(20, TimeUnit.SECONDS);
		}catch(ExecutionException e){
			if(e.getCause() instanceof Error){
				throw (Error)e.getCause();
			}
			throw (Exception)e.getCause();
		}
	}

	Menu editMenu() {
		// Finds the menu bar by its style class and takes the first menu, so the edit menu must
		// come first.
		return ((MenuBar)app.stage.getScene().getRoot().lookup(".menu-bar")).getMenus().get(0);
	}

	void menu(String name) {
		// get() throws when no item has that text, which fails the test.
		editMenu().getItems().stream().filter(i -> i.getText().equals(name)).findFirst().get().fire();
	}

	void add(String title, String memo) {
		app.titleField.setText(title);
		app.memoArea.setText(memo);
		app.addBtn.fire();
	}

	List<String> list() {
		// Every child is cast to Labeled; in remove mode the children are check boxes plus the 決定
		// button, so its text appears too.
		return app.memoListLo.getChildren().stream().map(n -> ((Labeled)n).getText()).collect(Collectors.toList());
	}

	void click(String title) {
		// Fires the first child with that text, whether a memo button, a check box (which toggles
		// its tick) or the 決定 button.
		app.memoListLo.getChildren().stream().filter(n -> ((Labeled)n).getText().equals(title)).map(n -> (ButtonBase)n)
				.findFirst().get().fire();
	}

	/** The input pane's button (追加 or 決定), or null while the view pane is shown. */
	String inputButton() {
		if(!app.mainLo.getChildren().contains(app.inputLo)){
			return null;
		}
		// The first Button's text tells add mode (追加) from edit mode (決定).
		return app.inputLo.getChildren().stream().filter(n -> n instanceof Button).map(n -> ((Button)n).getText())
				.findFirst().get();
	}

	String view() {
		// Fails unless the view pane is shown; a result of "/" means both title and memo are
		// empty.
		assertTrue(app.mainLo.getChildren().contains(app.viewLo));
		return app.viewTitle.getText() + "/" + app.viewMemo.getText();
	}

	Stage dialog() {
		// Null when no owned Stage is open, which the edit test uses to check that no dialog
		// appeared.
		return Window.getWindows().stream().filter(w -> w instanceof Stage && ((Stage)w).getOwner() == app.stage)
				.map(w -> (Stage)w).findFirst().orElse(null);
	}

	/** Reads the open dialog's message and closes it with its button. */
	String closeDialog() {
		Stage dialog = dialog();
		// Expects the message Label in the centre and the close button at the bottom.
		BorderPane lo = (BorderPane)dialog.getScene().getRoot();
		String message = ((Label)lo.getCenter()).getText();
		assertEquals("閉じる", ((Button)lo.getBottom()).getText());
		((Button)lo.getBottom()).fire();
		assertFalse(dialog.isShowing());
		return message;
	}

	@Test
	void startShowsMenuListAndInputPane() throws Exception {
		fx(() -> {
			assertEquals("メモ帳アプリ", app.stage.getTitle());
			assertEquals("編集", editMenu().getText());
			List<MenuItem> items = editMenu().getItems();
			assertEquals(List.of("メモを追加", "メモを編集", "メモを保存", "削除"),
					items.stream().map(MenuItem::getText).collect(Collectors.toList()));
			items.forEach(i -> assertNotNull(i.getGraphic()));
			assertEquals("追加", inputButton());
			// With no memos, firing all four items must leave the input pane in add mode.
			items.forEach(MenuItem::fire);
			assertEquals("追加", inputButton());
			assertEquals(List.of(), list());
		});
	}

	@Test
	void addListsMemosAndRefusesDuplicateTitle() throws Exception {
		fx(() -> {
			add("a", "1");
			add("b", "2");
			assertEquals(List.of("a", "b"), list());
			assertEquals("b/2", view());
			menu("メモを追加");
			// Reopens the input pane, then reuses title "a", which must bring up the dialog and
			// leave the list as it was.
			add("a", "x");
			assertEquals("同じタイトルのメモが存在します。", closeDialog());
			assertEquals(List.of("a", "b"), list());
		});
	}

	@Test
	void clickShowsMemo() throws Exception {
		fx(() -> {
			add("a", "1");
			add("b", "2");
			click("a");
			assertEquals("a/1", view());
		});
	}

	@Test
	void menuAddBringsBackInputPane() throws Exception {
		fx(() -> {
			add("a", "1");
			assertNull(inputButton());
			menu("メモを追加");
			assertEquals("追加", inputButton());
		});
	}

	@Test
	void editChangesMemoUnderDuplicateRule() throws Exception {
		fx(() -> {
			add("a", "1");
			add("b", "2");
			menu("メモを編集");
			// In edit mode, a click loads that memo into the input fields and turns the button
			// into 決定.
			click("a");
			assertEquals("決定", inputButton());
			assertEquals("a", app.titleField.getText());
			assertEquals("1", app.memoArea.getText());
			app.titleField.setText("b");
			app.editDecBtn.fire();
			assertEquals("同じタイトルのメモが存在します。", closeDialog());
			assertEquals(List.of("a", "b"), list());
			app.titleField.setText("c");
			app.memoArea.setText("3");
			app.editDecBtn.fire();
			// The edited memo keeps its place: "c" replaces "a" at index 0.
			assertEquals(List.of("c", "b"), list());
			assertEquals("c/3", view());
			// a memo may keep its own title
			menu("メモを編集");
			click("c");
			app.memoArea.setText("4");
			app.editDecBtn.fire();
			assertNull(dialog());
			assertEquals("c/4", view());
		});
	}

	@Test
	void saveWritesTitleFileAndTellsSo() throws Exception {
		// Relative path, so the file lands in the working directory; its name is the title plus
		// ".txt" and its content is the title, a newline, then the memo.
		Path file = Path.of("s.txt");
		Files.deleteIfExists(file);
		fx(() -> {
			add("s", "line1\nline2");
			menu("メモを保存");
			click("s");
			assertEquals("s.txtを保存しました。", closeDialog());
		});
		assertEquals("s\nline1\nline2", Files.readString(file));
		Files.delete(file);
		// a file that cannot be written is told and leaves the menu acting
		fx(() -> {
			// The test expects no directory named nodir, so the write fails.
			add("nodir/x", "1");
			menu("メモを保存");
			click("nodir/x");
			assertEquals("nodir/x.txtを保存できませんでした。", closeDialog());
			menu("メモを追加");
			assertEquals("追加", inputButton());
		});
	}

	@Test
	void removeDropsTickedMemos() throws Exception {
		fx(() -> {
			add("a", "1");
			add("b", "2");
			add("c", "3");
			menu("削除");
			List<Node> boxes = app.memoListLo.getChildren();
			assertEquals(List.of("a", "b", "c", "決定"), list());
			assertTrue(boxes.subList(0, 3).stream().allMatch(n -> n instanceof CheckBox));
			// In remove mode a click both ticks the box and shows that memo.
			click("b");
			assertEquals("b/2", view());
			click("c");
			// "b" and "c" are ticked, so 決定 drops both, leaves "a" and clears the view.
			click("決定");
			assertEquals(List.of("a"), list());
			assertEquals("/", view());
		});
	}

	@Test
	void menuActsOnlyInNormalStateWithMemos() throws Exception {
		fx(() -> {
			add("a", "1");
			menu("メモを編集");
			click("a");
			// In edit state メモを追加 is ignored, so the 決定 button stays.
			menu("メモを追加");
			assertEquals("決定", inputButton());
			// 決定 with unchanged fields returns to the normal state; 削除 then enters remove state,
			// where メモを追加 is ignored.
			app.editDecBtn.fire();
			menu("削除");
			menu("メモを追加");
			assertNull(inputButton());
			assertEquals(List.of("a", "決定"), list());
			click("a");
			click("決定");
			// no memo left: edit, save and remove keep the normal state, so メモを追加 still acts
			menu("メモを編集");
			menu("メモを保存");
			menu("削除");
			assertEquals(List.of(), list());
			menu("メモを追加");
			assertEquals("追加", inputButton());
		});
	}
}
