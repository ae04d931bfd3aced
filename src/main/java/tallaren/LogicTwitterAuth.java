/*
 * Builds a twitter4j client and gives it an access token. The token is either read back from
 * twitter.dat or obtained by the PIN flow: get a request token, show its authorization URL in the
 * shared text area, read the PIN as one line from standard input, exchange it, and save the token
 * to twitter.dat. Any exception on either path is printed and gives null.
 */
package tallaren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitterの認証を行うクラス。コンシューマキーと接続先はtwitter4j.propertiesから読み込みます。
 */
public class LogicTwitterAuth {
    /**
     * アクセストークンを保存するファイル
     */
    private static final File TOKEN_FILE = new File("twitter.dat");

    /**
     * 認証済みのTwitterオブジェクト
     */
    public Twitter twitter;

    /**
     * twitter.datからアクセストークンを読み込みます。無い場合はPINで認証し、twitter.datに保存します
     * @return 認証オブジェクト。失敗した場合はnull
     */
    public static LogicTwitterAuth getObject() {
        LogicTwitterAuth auth = new LogicTwitterAuth();
        auth.twitter = new TwitterFactory().getInstance();
        try {
            AccessToken token;
            // Only the file's existence picks the path; an unreadable file or one holding another
            // type throws and ends in null, with no fallback to the PIN flow.
            if (TOKEN_FILE.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(TOKEN_FILE))) {
                    token = (AccessToken) in.readObject();
                }
            } else {
                RequestToken requestToken = auth.twitter.getOAuthRequestToken();
                CTextArea.println("次のURLを開いて認証し、表示されたPINをターミナルに入力してください。");
                CTextArea.println(requestToken.getAuthorizationURL());
                // Blocks the calling thread until a line arrives; at end of input readLine gives
                // null, which is passed on as the PIN.
                String pin = new BufferedReader(new InputStreamReader(System.in)).readLine();
                token = auth.twitter.getOAuthAccessToken(requestToken, pin);
                // Written only after the exchange succeeded, so a rejected PIN leaves no token
                // file behind.
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(TOKEN_FILE))) {
                    out.writeObject(token);
                }
            }
            auth.twitter.setOAuthAccessToken(token);
            return auth;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
