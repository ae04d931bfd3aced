/*
 * Builds the window: a text field with three option checkboxes on top, the shared CTextArea in a
 * scroll pane in the middle, and a grid of twelve buttons below, each running one LogicTweetCore
 * action. The field and checkboxes are read when a button is pressed, inside that button's worker
 * thread, not when the window is built. init is called last, on the main thread.
 */
package tallaren;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * メインウィンドウ。ボタンごとにLogicTweetCoreのアクションを実行します。
 */
public class Main {
    public static void main(String[] args) {
        JFrame frame = new JFrame("tallaren");
        JTextField field = new JTextField();
        JCheckBox showRetweets = new JCheckBox("RT表示");
        JCheckBox showReplies = new JCheckBox("リプ表示");
        JCheckBox printURL = new JCheckBox("URL表示");
        JPanel options = new JPanel();
        options.add(showRetweets);
        options.add(showReplies);
        options.add(printURL);
        JPanel top = new JPanel(new BorderLayout());
        top.add(field, BorderLayout.CENTER);
        top.add(options, BorderLayout.EAST);

        //テキスト欄は、ツイートの文章・タイムラインのユーザーID・検索ワードに使う
        JPanel buttons = new JPanel(new GridLayout(0, 3));
        // The lambda reads the field at press time, so each press sends whatever text is in the
        // field then.
        addButton(buttons, "ツイート", () -> LogicTweetCore.tweet(field.getText()));
        addButton(buttons, "ツイート＆フォローバック", () -> LogicTweetCore.tweet_and_refollow(field.getText()));
        addButton(buttons, "フォロー解除＆フォローバック", LogicTweetCore::unfollow_and_refollow);
        addButton(buttons, "フォローバック", LogicTweetCore::refollow);
        addButton(buttons, "すべてのフォローを解除", LogicTweetCore::unfollowAll);
        addButton(buttons, "タイムライン", () -> LogicTweetCore.viewTimeline(field.getText(),
                showRetweets.isSelected(), showReplies.isSelected()));
        addButton(buttons, "検索", () -> LogicTweetCore.search(field.getText()));
        addButton(buttons, "1回ツイート（文章はターミナルに入力）", LogicTweetCore::tweetonce);
        addButton(buttons, "WOEID一覧", LogicTweetCore::printWOEID);
        addButton(buttons, "トレンド", () -> LogicTweetCore.printTrend(printURL.isSelected()));
        addButton(buttons, "地区のトレンド（WOEIDはターミナルに入力）", () -> LogicTweetCore.askPrintTrend(printURL.isSelected()));
        addButton(buttons, "すべてのツイートを削除", LogicTweetCore::deleteAllTweets);

        frame.add(top, BorderLayout.NORTH);
        // The text area is a single shared static instance, so everything any action prints shows
        // up here.
        frame.add(new JScrollPane(CTextArea.area), BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1000, 600);
        frame.setVisible(true);
        // Runs after setVisible, so the window and its text area are already on screen while init
        // works.
        LogicTweetCore.init();
    }

    /**
     * アクションを別スレッドで実行するボタンを追加します
     */
    private static void addButton(JPanel panel, String label, Runnable action) {
        JButton button = new JButton(label);
        // Each press starts a new thread, which keeps the event thread free to apply CTextArea
        // appends; nothing stops two actions from running at once if buttons are pressed in quick
        // succession.
        button.addActionListener(e -> new Thread(action).start());
        panel.add(button);
    }
}
