/*
 * Shows a modal warning with no parent window, saying the access token failed and that deleting
 * twitter.dat and restarting repeats sign-in.
 */
package tallaren;

import javax.swing.JOptionPane;

/**
 * 警告ダイアログを表示するクラス。
 */
public class Alerts {
    /**
     * アクセストークンを読み込めない・取得できない場合の警告
     */
    public static void resetTokenWarning() {
        JOptionPane.showMessageDialog(null,
                "アクセストークンを読み込めない、または取得できませんでした。\ntwitter.datを削除して再起動すると、認証をやり直します。",
                "警告", JOptionPane.WARNING_MESSAGE);
    }
}
