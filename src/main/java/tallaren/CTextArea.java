/*
 * Collects progress lines in one static text area. println hands each append to the Swing event
 * thread with invokeLater, so any thread may call it and lines appear in the order the calls were
 * queued. printlnLater only stores a line; trigger passes every stored line to println and then
 * empties the store. Both of those are synchronized on the class, so a line cannot be added while
 * trigger is flushing.
 */
package tallaren;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 処理の経過を表示するテキストエリア。メインウィンドウが共有インスタンスを表示します。
 */
public class CTextArea extends JTextArea {
    /**
     * 共有インスタンス
     */
    public static final CTextArea area = new CTextArea();

    /**
     * printlnLaterで保留している行
     */
    private static final List<String> pending = new ArrayList<String>();

    /**
     * 1行追加します。処理はSwingのイベントスレッドで、呼ばれた順に行います
     * @param line 表示する文章
     */
    public static void println(String line) {
        SwingUtilities.invokeLater(() -> area.append(line + "\n"));
    }

    /**
     * 1行を保留します。trigger()でまとめて表示します
     * @param line 表示する文章
     */
    public static synchronized void printlnLater(String line) {
        pending.add(line);
    }

    /**
     * 保留している行をすべて表示します
     */
    public static synchronized void trigger() {
        for (String line : pending) {
            println(line);
        }
        pending.clear();
    }
}
