/*
 * Runs a single-window JavaFX memo pad. Titled memos are kept in an in-memory list and shown as
 * buttons in a left column, while the right cell swaps between an input form and a read-only view.
 * An integer state field is set by the menu items and reset by the button handlers, and it decides
 * what a click on a memo button does: show the memo, load it for editing or write it to a text
 * file. Every change is followed by a rebuild of the left column, so the buttons stay in step with
 * the list. Titles act as keys, so adding and editing both refuse a title another memo already
 * uses.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class s19a1304 extends Application {
	/**
	 * Values for the state field. Every menu item acts only in STATE_NORMAL, and the other values
	 * route memo-button clicks in MemoEventHandler.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_INPUT = 1;
	public static final int STATE_EDIT = 2;
	public static final int STATE_SAVE = 3;
	public static final int STATE_REMOVE = 4;

	Stage stage;
	int state;
	GridPane mainLo;
	GridPane inputLo;
	VBox memoListLo;
	VBox viewLo;
	TextField titleField;
	TextArea memoArea;
	Label viewTitle;
	Label viewMemo;
	Button addBtn;
	Button editDecBtn;
	/**
	 * This one handler is shared by the edit decide button. MemoEventHandler stores the index of
	 * the memo to change in it before the button is shown.
	 */
	EditBtnHandler edithandler;
	/**
	 * Memos are kept in insertion order. The left column is rebuilt from this list, and an index
	 * into it identifies the memo under edit.
	 */
	List<Memo> memoList;

	@Override
	public void start(Stage stage) throws Exception {
		this.stage = stage;

		memoList = new ArrayList<>();
		// The four icons line up by index with the four menu items built below, so both arrays
		// must keep the same order.
		String[] imagePath = new String[]{"add.png", "edit.png", "save.png", "remove.png"};
		ImageView[] images = new ImageView[4];
		for(int i=0; i<images.length; i++){
			images[i] = new ImageView(imagePath[i]);
			images[i].setFitWidth(15);
			images[i].setFitHeight(15);
		}
		MenuBar menuBar = new MenuBar();
		menuBar.setBackground(new Background(new BackgroundFill(Color.LIGHTSKYBLUE, null, null)));
		Menu edit = new Menu("編集");
		MenuItem[] operation = new MenuItem[4];
		String[] opName = new String[]{"メモを追加", "メモを編集", "メモを保存", "削除"};
		String[] opId = new String[]{"add", "edit", "save", "remove"};
		for(int i=0; i<operation.length; i++){
			operation[i] = new MenuItem(opName[i]);
			// MenuEventHandler switches on these ids, so they must match its case labels.
			operation[i].setId(opId[i]);
			operation[i].setGraphic(images[i]);
		}
		menuBar.getMenus().add(edit);
		edit.getItems().addAll(operation);
		MenuEventHandler menuEventHandler = new MenuEventHandler();
		// A single handler on the menu receives the action events of all four items and reads the
		// id of the item that fired.
		edit.addEventHandler(ActionEvent.ANY, menuEventHandler);

		memoListLo = new VBox();
		memoListLo.setMinWidth(100);
		memoListLo.setPrefHeight(10000);
		memoListLo.setBackground(new Background(new BackgroundFill(Color.AZURE, null, null)));

		viewTitle = new Label("");
		viewTitle.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		viewTitle.setFont(new Font("HGMaruGothicMPRO", 20));

		viewMemo = new Label("");
		viewMemo.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		viewMemo.setFont(new Font("HGMaruGothicMPRO", 10));

		viewLo = new VBox();
		viewLo.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		viewLo.setPrefWidth(10000);
		viewLo.setSpacing(5);
		viewLo.getChildren().addAll(viewTitle, viewMemo);

		Label title = new Label("タイトル");
		title.setFont(new Font(14));
		title.setMinWidth(50);
		Label memo = new Label("メモ");
		memo.setFont(new Font(13));
		titleField = new TextField();
		memoArea = new TextArea();
		memoArea.setPrefSize(10000, 10000);
		memoArea.setWrapText(true);
		addBtn = new Button("追加");
		addBtn.setPrefSize(50, 40);
		addBtn.setId("addmemo");
		addBtn.addEventHandler(ActionEvent.ANY, new BtnEventHandler());
		editDecBtn = new Button("決定");
		editDecBtn.setPrefSize(50, 40);
		edithandler = new EditBtnHandler();
		editDecBtn.addEventHandler(ActionEvent.ANY, edithandler);
		inputLo = new GridPane();
		inputLo.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		inputLo.add(title, 0, 0);
		inputLo.add(memo, 0, 1);
		inputLo.setAlignment(Pos.CENTER);
		inputLo.add(titleField, 1, 0);
		inputLo.add(memoArea, 1, 1);
		// Row 2 holds either the add button or the edit decide button, and the handlers swap one
		// for the other in place.
		inputLo.add(addBtn, 0, 2);

		mainLo = new GridPane();
		mainLo.setPrefWidth(100);
		mainLo.add(menuBar, 0, 0, 2, 1);
		mainLo.add(memoListLo, 0, 1);
		// Column 1 of row 1 holds either inputLo or viewLo. The handlers remove one before adding
		// the other at the same cell.
		mainLo.add(inputLo, 1, 1);

		// The form is shown first, so the app starts in STATE_INPUT, where the menu items do
		// nothing until the first memo is added.
		state = STATE_INPUT;
		Scene scene = new Scene(mainLo);
		this.stage.setScene(scene);
		this.stage.setWidth(655);
		this.stage.setHeight(515);
		this.stage.setTitle("メモ帳アプリ");
		this.stage.show();
		return;
	}
	private class MenuEventHandler implements EventHandler<ActionEvent>{
		public void handle(final ActionEvent e){
			String id = ((MenuItem)e.getTarget()).getId();
			switch(id){
			case "add":
				if(state == STATE_NORMAL){
					// Puts back the add button and the input form if an edit or a view had
					// replaced them.
					if(inputLo.getChildren().contains(editDecBtn)){
						inputLo.getChildren().remove(editDecBtn);
						inputLo.add(addBtn, 0, 2);
					}
					if(mainLo.getChildren().contains(viewLo)){
						mainLo.getChildren().remove(viewLo);
						mainLo.add(inputLo, 1, 1);
					}
					state = STATE_INPUT;
				}
				break;
			case "edit":
				// Edit and save act only when there is at least one memo, and they only change the
				// state; the next memo-button click does the work.
				if(state == STATE_NORMAL){
					if(memoList.size() != 0){
						state = STATE_EDIT;
					}
				}
				break;
			case "save":
				if(state == STATE_NORMAL){
					if(memoList.size() != 0){
						state = STATE_SAVE;
					}
				}
			case "remove":
				if(state == STATE_NORMAL){
					if(memoList.size() != 0){
						// Replaces the memo buttons with check boxes and appends the decide button
						// as the last child, which the decide branch of BtnEventHandler relies on.
						mkcblst();
						Button decideBtn =new Button("決定");
						decideBtn.setId("decide");
						decideBtn.addEventHandler(ActionEvent.ANY, new BtnEventHandler());
						memoListLo.getChildren().add(decideBtn);
						state = STATE_REMOVE;
					}
				}
				break;
			}
			return;
		}
	}
	private class MemoEventHandler implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent e){
			// The button text is the memo title, and that is how the memo is found.
			String target = ((Button)e.getTarget()).getText();
			// Titles are unique, so at most one memo matches and its title and text are shown in
			// the view.
			if(state == STATE_NORMAL){
				for(Memo memo: memoList){
					if(target.equals(memo.getTitle())){
						viewTitle.setText(memo.getTitle());
						viewMemo.setText(memo.getMemo());
					}
				}
			}
			else if(state == STATE_EDIT){
				Memo memo = getMemoByTitle(target);
				titleField.setText(memo.getTitle());
				memoArea.setText(memo.getMemo());
				// The index lets the decide button skip this memo in its duplicate check and
				// update it in place. The state stays STATE_EDIT, so clicking another memo first
				// loads that one instead.
				edithandler.setId(memoList.indexOf(memo));
				if(inputLo.getChildren().contains(addBtn)){
					inputLo.getChildren().remove(addBtn);
					inputLo.add(editDecBtn, 0, 2);
				}
				if(mainLo.getChildren().contains(viewLo)){
					mainLo.getChildren().remove(viewLo);
					mainLo.add(inputLo, 1, 1);
				}
			}
			else if(state == STATE_SAVE){
				Memo memo = getMemoByTitle(target);
				// The file is named after the title and is relative to the working directory.
				// FileWriter overwrites an existing file of that name.
				File file = new File(memo.getTitle()+".txt");
				if(file != null){
					try{
						FileWriter fileWriter = new FileWriter(file);
						String[] memoLine = memo.getMemo().split("\r\n");
						// The title goes on the first line, followed by the memo text.
						fileWriter.write(memo.getTitle()+"\n");
						for(String line: memoLine){
							fileWriter.write(line);
						}
						fileWriter.close();
						// The state returns to STATE_NORMAL either way, and a dialog tells whether
						// the write succeeded.
						state = STATE_NORMAL;
						String dialogMemo = memo.getTitle()+".txtを保存しました。";
						showDialog(dialogMemo, "閉じる");
					}catch(IOException ex){
						state = STATE_NORMAL;
						showDialog(memo.getTitle()+".txtを保存できませんでした。", "閉じる");
						return;
					}
				}
			}
		}
	}
	private class CbEventHandler implements EventHandler<ActionEvent>{
		@Override
		public void handle(ActionEvent e){
			// Clicking a check box also previews that memo in the view, whether it is being ticked
			// or unticked.
			String target = ((CheckBox)e.getTarget()).getText();
			for(Memo memo: memoList){
				if(target.equals(memo.getTitle())){
					viewTitle.setText(memo.getTitle());
					viewMemo.setText(memo.getMemo());
				}
			}
		}
	}
	private class EditBtnHandler implements EventHandler<ActionEvent>{
		/**
		 * Index into memoList of the memo being edited.
		 */
		int editId;
		public EditBtnHandler(){
		}
		public void setId(int id){
			editId = id;
			return;
		}
		@Override
		public void handle(ActionEvent e){
			boolean containByTitle = false;
			// the memo being edited may keep its own title
			for(int i=0; i<memoList.size(); i++){
				if(i != editId){
					if(memoList.get(i).getTitle().equals(titleField.getText())){
						containByTitle = true;
					}
				}
			}
			// On a clash the form stays open in STATE_EDIT, so the user can change the title and
			// press decide again.
			if(containByTitle){
				showDialog("同じタイトルのメモが存在します。", "閉じる");
			}
			else{
				Memo memo = memoList.get(editId);
				memo.setTitle(titleField.getText());
				memo.setMemo(memoArea.getText());
				// The form is replaced by the view of the edited memo, and the column is rebuilt
				// so a renamed title shows on its button.
				setMemoOnStage(memo);
				titleField.setText("");
				memoArea.setText("");
				mkbtnlst();
				state = STATE_NORMAL;
			}
			return;
		}
	}
	private class BtnEventHandler implements EventHandler<ActionEvent>{
		public void handle(ActionEvent e){
			Button btn = (Button)e.getTarget();
			if(btn.getId() == "addmemo"){
				// A duplicate title is refused with a dialog, and the entered text stays in the
				// form.
				if(containByTitle(titleField.getText())){
					showDialog("同じタイトルのメモが存在します。", "閉じる");
				}
				else{
					Memo memo = new Memo();
					memo.setTitle(titleField.getText());
					memo.setMemo(memoArea.getText());
					memoList.add(memo);
					titleField.setText("");
					memoArea.setText("");
					// The new memo gets its button and is shown in place of the form. STATE_NORMAL
					// makes the menu items usable.
					mkbtnlst();
					setMemoOnStage(memo);
					state = STATE_NORMAL;
				}
			}
			else if(btn.getId() == "decide"){
				ObservableList<Node> list = memoListLo.getChildren();
				List<Memo> removeList = new ArrayList<>();
				// the last child is the decide button, not a check box
				for(int i=0; i<list.size()-1; i++){
					// Each child before the decide button is a check box, because mkcblst rebuilt
					// the column just before the button was appended.
					CheckBox cb = (CheckBox)list.get(i);
					if(cb.isSelected()){
						for(Memo memo: memoList){
							if(memo.getTitle().equals(cb.getText())){
								removeList.add(memo);
							}
						}
					}
				}
				// Memo does not override equals, so removeAll drops exactly the collected
				// instances. An empty selection leaves the list unchanged.
				memoList.removeAll(removeList);
				mkbtnlst();
				// A blank memo clears the view, since the shown memo may have been removed.
				// mkbtnlst already dropped the check boxes and the decide button.
				setMemoOnStage(new Memo());
				state = STATE_NORMAL;
			}
		}
	}
	private class closeBtnHandler implements EventHandler<ActionEvent>{
		/**
		 * The dialog window this handler closes; showDialog binds a new handler to each dialog.
		 */
		Stage dialogWin;
		public closeBtnHandler(Stage dialogWin){
			this.dialogWin = dialogWin;
		}
		@Override
		public void handle(ActionEvent e){
			dialogWin.close();
			return;
		}
	}
	private void showDialog(String memo, String btnText){
		Stage dialogWin = new Stage();
		Label message = new Label(memo);
		message.setWrapText(true);
		Button closeBtn = new Button(btnText);
		closeBtnHandler closeBtnHandler = new closeBtnHandler(dialogWin);
		closeBtn.addEventHandler(ActionEvent.ANY, closeBtnHandler);
		BorderPane dialogLo = new BorderPane();
		dialogLo.setCenter(message);
		dialogLo.setBottom(closeBtn);
		BorderPane.setAlignment(closeBtn, Pos.CENTER);
		Scene dialog = new Scene(dialogLo, 200, 130);
		// The dialog is window-modal with the main stage as owner, so the main window takes no
		// input until it is closed. Both calls must come before show.
		dialogWin.initModality(Modality.WINDOW_MODAL);
		dialogWin.initOwner(stage);
		dialogWin.setScene(dialog);
		dialogWin.show();
		return;
	}
	private void setMemoOnStage(Memo memo){
		viewTitle.setText(memo.getTitle());
		viewMemo.setText(memo.getMemo());
		// The swap happens only when the form is present, so calls made while the view shows just
		// update the labels.
		if(mainLo.getChildren().contains(inputLo)){
			mainLo.getChildren().remove(inputLo);
			mainLo.add(viewLo, 1, 1);
		}
		return;
	}
	public void mkbtnlst(){
		// Clearing first drops the old buttons, the check boxes and any decide button. Each new
		// button gets its own MemoEventHandler.
		memoListLo.getChildren().clear();
		ObservableList<Node> box = memoListLo.getChildren();
		for(Memo memo: memoList){
			Button btn = new Button(memo.getTitle());
			btn.setPrefSize(100, 30);
			btn.addEventHandler(ActionEvent.ANY, new MemoEventHandler());
			box.add(btn);
		}
	}
	public void mkcblst(){
		memoListLo.getChildren().clear();
		ObservableList<Node> box = memoListLo.getChildren();
		for(Memo memo: memoList){
			CheckBox cb = new CheckBox(memo.getTitle());
			cb.setPrefSize(100, 30);
			cb.addEventHandler(ActionEvent.ANY, new CbEventHandler());
			box.add(cb);
		}
	}
	public boolean containByTitle(String title){
		boolean contain = false;
		for(Memo memo: memoList){
			// Matching is exact and case-sensitive, and the whole list is scanned.
			if(memo.getTitle().equals(title)){
				contain = true;
			}
		}
		return contain;
	}
	public Memo getMemoByTitle(String title){
		// Starting with a blank memo means an unmatched title yields a memo with an empty title
		// rather than null.
		Memo matched = new Memo();
		for(Memo memo: memoList){
			if(memo.getTitle().equals(title)){
				matched = memo;
			}
		}
		return matched;
	}
	private class Memo{
		/**
		 * Both fields start empty, so passing a new Memo to setMemoOnStage blanks the view.
		 */
		private String title = "";
		private String memo = "";
		public Memo(){
		}
		public void setTitle(String title){
			this.title = title;
			return;
		}
		public void setMemo(String memo){
			this.memo = memo;
			return;
		}
		public String getTitle(){
			return title;
		}
		public String getMemo(){
			return memo;
		}
	}
	public static void main(String[] args) {
		// launch creates the application instance and calls start on the JavaFX application
		// thread.
		launch(args);
	}

}
