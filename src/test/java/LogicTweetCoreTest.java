/*
 * Runs each LogicTweetCore action against the stub Twitter server, which is started once on a free
 * port, with twitter4j pointed at it through system properties. Before each test the stub's state
 * is rebuilt from SEED, a PIN sign-in runs only if twitter.dat is missing, and init is called. run
 * executes an action on the test thread after clearing the shared text area, then reads the area
 * back on the event thread; type feeds queued lines as standard input. Assertions check that text
 * and the stub's in-memory follows, requests and statuses.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.HeadlessException;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import tallaren.CTextArea;
import tallaren.LogicTweetCore;

/**
 * 各アクションを、stubs/のスタンドインを相手に、プログラムと同じ繋ぎ方（LogicTwitterAuth、twitter4j、HTTP）で試します。
 */
class LogicTweetCoreTest {
    /** 1:自分 2:片思いのフォロワー 3:鍵付きのフォロワー 4:相互 5:フォロー返ししない 6:リクエスト送信済みの鍵付きフォロワー */
    static final String SEED = String.join("\n", "user 1 me 23424856", "user 2 fan 23424856",
            "user 3 locked 23424977 protected", "user 4 mutual 23424975", "user 5 idol 23424856",
            "user 6 pending 23424856 protected", "place 1 Worldwide", "place 23424856 Japan",
            "place 23424977 United States", "place 23424975 United Kingdom", "follow 2 1", "follow 3 1",
            "follow 4 1", "follow 6 1", "follow 1 4", "follow 1 5", "request 1 6", "ids_per_page 1",
            "status 2 I like #coffee", "status 3 hi #nyc", "status 1 first #coffee", "status 1 second");
    /**
     * Same relative path as the token file LogicTwitterAuth uses, so deleting it forces the PIN
     * sign-in on the next init.
     */
    static final File TOKEN = new File("twitter.dat");
    static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back below to
        // build the URLs.
        server = TwitterApiStub.start(0, seed(""));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These twitter4j settings must be in place before any test builds a TwitterFactory, so
        // they are set once here, right after the server starts.
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.consumerKey", "test-key");
        System.setProperty("twitter4j.oauth.consumerSecret", "test-secret");
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
        TOKEN.delete();
    }

    @BeforeEach
    void signedIn() throws Exception {
        // Every test starts from SEED. The stub never checks access tokens, so a token saved by an
        // earlier test still works after this reload, and sign-in repeats only after a test
        // deletes the file.
        TwitterApiStub.load(seed(""));
        if (!TOKEN.exists()) {
            signInWithPin(true);
        }
        LogicTweetCore.init();
    }

    static Path seed(String extra) throws Exception {
        // Extra lines come after SEED, so their statuses get higher ids and count as newer in the
        // stub.
        return Files.writeString(Path.of("seed.txt"), SEED + "\n" + extra);
    }

    /** PINは、initが表示したURLの認証ページから読みます。rightPinがfalseなら間違えます */
    static void signInWithPin(boolean rightPin) {
        TOKEN.delete();
        type(() -> {
            if (!rightPin) {
                // The stub's PINs are seven digits starting at 1000000, so "0" never matches and
                // the token exchange fails with 401.
                return "0";
            }
            // This runs only when the program reads its PIN line, after it has queued the URL
            // println calls; text() waits on the event thread, so those appends are already in the
            // area.
            Matcher url = Pattern.compile("http\\S+authorize\\S+").matcher(text());
            assertTrue(url.find());
            try (InputStream page = new URL(url.group()).openStream()) {
                Matcher pin = Pattern.compile("PIN: (\\d+)").matcher(new String(page.readAllBytes()));
                assertTrue(pin.find());
                return pin.group(1);
            }
        });
        LogicTweetCore.init();
    }

    /** ターミナルから1行ずつ入力したように、System.inを差し替えます */
    @SafeVarargs
    static void type(Callable<String>... lines) {
        Queue<Callable<String>> queue = new ArrayDeque<>(List.of(lines));
        // Each array read takes one Callable from the queue and returns its whole line; once the
        // queue is empty, reads report end of input with -1.
        System.setIn(new InputStream() {
            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) {
                try {
                    if (queue.isEmpty()) {
                        return -1;
                    }
                    // The line is computed here, at read time rather than when type was called, so
                    // it can depend on what the program has shown by the moment it asks.
                    byte[] line = (queue.poll().call() + "\n").getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(line, 0, b, off, line.length);
                    return line.length;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static String text() throws Exception {
        String[] text = new String[1];
        // invokeAndWait runs after every earlier invokeLater append, so the text holds all lines
        // printed before this call; the one-element array carries the value out of the lambda.
        SwingUtilities.invokeAndWait(() -> text[0] = CTextArea.area.getText());
        return text[0];
    }

    /** テキストエリアを空にしてアクションを実行し、表示された文章を返します */
    static String run(Runnable job) throws Exception {
        // The job then runs on this thread, not a new one as Main's buttons do, so it has finished
        // when run returns and text() sees all of its output.
        SwingUtilities.invokeAndWait(() -> CTextArea.area.setText(""));
        job.run();
        return text();
    }

    static Set<Long> friends() {
        // User 1 is me; set gives an empty set when no entry exists, and set equality in the
        // assertions ignores order.
        return TwitterApiStub.set(TwitterApiStub.follows, 1);
    }

    static Set<Long> requests() {
        return TwitterApiStub.set(TwitterApiStub.requests, 1);
    }

    static List<String> myTweets() {
        // The stub lists timelines newest first, so index 0 is the latest tweet.
        return TwitterApiStub.timeline(1).stream().map(TwitterApiStub.Status::text).toList();
    }

    @Test
    void signIn() throws Exception {
        // A wrong PIN should reach the warning dialog, and JOptionPane throws HeadlessException
        // without a display, so this assumes a headless run.
        assertThrows(HeadlessException.class, () -> signInWithPin(false), "警告ダイアログを出す");
        assertFalse(TOKEN.exists());
        assertTrue(run(() -> signInWithPin(true)).contains("トークンの読み込みに成功"));
        assertTrue(TOKEN.exists());
        // With the token file present, init should load it and print no authorization URL.
        String again = run(LogicTweetCore::init);
        assertTrue(again.contains("トークンの読み込みに成功"));
        assertFalse(again.contains("authorize"));
    }

    @Test
    void tweetAndDuplicate() throws Exception {
        assertTrue(run(() -> LogicTweetCore.tweet("こんにちは")).contains("「こんにちは」をツイートしました"));
        // The stub rejects text equal to the user's latest tweet with 403 code 187, so one copy
        // stays ahead of the two seed tweets.
        assertTrue(run(() -> LogicTweetCore.tweet("こんにちは")).contains("同じツイートのため、投稿できません。"));
        assertEquals(List.of("こんにちは", "second", "first #coffee"), myTweets());
    }

    @Test
    void tweetAndRefollow() throws Exception {
        String out = run(() -> LogicTweetCore.tweet_and_refollow("新しいツイート"));
        assertTrue(out.contains("「新しいツイート」をツイートしました") && out.contains("フォローバック完了"));
        assertEquals("新しいツイート", myTweets().get(0));
        assertTrue(friends().contains(2L));
    }

    @Test
    void unfollowAndRefollow() throws Exception {
        String out = run(LogicTweetCore::unfollow_and_refollow);
        // ids_per_page 1 makes every ids call return a single id, forcing cursor paging. Friends
        // start as {4, 5} and followers as {2, 3, 4, 6}: 5 does not follow back and is dropped, 2
        // is public and is followed, 3 and 6 are protected and only get requests, leaving {4, 2}.
        assertTrue(out.contains("No.1: Unfollowed:5") && out.contains("No.1: Followed:2"));
        assertEquals(Set.of(4L, 2L), friends());
    }

    @Test
    void refollowSendsRequestsOnce() throws Exception {
        String out = run(LogicTweetCore::refollow);
        // 6 already has a request from the seed; 3 is protected, so create puts it in requests,
        // giving {6, 3}.
        assertTrue(out.contains("No.2: Followed:3") && !out.contains("Followed:6"));
        assertEquals(Set.of(4L, 5L, 2L), friends());
        assertEquals(Set.of(6L, 3L), requests());
    }

    @Test
    void unfollowAll() throws Exception {
        // Friends are {4, 5} in seed order, so 5 is the second unfollow.
        assertTrue(run(LogicTweetCore::unfollowAll).contains("No.2: Unfollowed:5"));
        assertTrue(friends().isEmpty());
    }

    @Test
    void viewTimelineFiltersAcrossPages() throws Exception {
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            extra.append("status 5 filler ").append(i).append('\n');
        }
        TwitterApiStub.load(seed(extra + "status 5 @me reply\nretweet 5 1"));
        String plain = run(() -> LogicTweetCore.viewTimeline("idol", false, false));
        // filler 0 is the oldest of idol's 152 tweets, the last entry of the timeline.
        assertTrue(plain.contains("\nfiller 0\n"), "2ページ目まで表示する");
        assertFalse(plain.contains("RT @fan") || plain.contains("@me reply"));
        String replies = run(() -> LogicTweetCore.viewTimeline("idol", false, true));
        assertTrue(replies.contains("@me reply") && !replies.contains("RT @fan"));
        String retweets = run(() -> LogicTweetCore.viewTimeline("idol", true, false));
        assertTrue(retweets.contains("RT @fan: I like #coffee") && !retweets.contains("@me reply"));
        String all = run(() -> LogicTweetCore.viewTimeline("idol", true, true));
        assertTrue(all.contains("RT @fan") && all.contains("@me reply") && all.contains("\nfiller 0\n"));
        // No user is named nobody, so the stub answers 404 with this message.
        assertTrue(run(() -> LogicTweetCore.viewTimeline("nobody", true, true)).contains("Sorry, that page does not exist."));
    }

    @Test
    void search() throws Exception {
        String out = run(() -> LogicTweetCore.search("COFFEE"));
        assertTrue(out.contains("ヒット数 : 2") && out.contains("@fan:I like #coffee"));
    }

    @Test
    void tweetonceAsksAgainOnEmptyLine() throws Exception {
        type(() -> "", () -> "一回だけ");
        String out = run(LogicTweetCore::tweetonce);
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts the prompts even when
        // the text ends with one: 2 prompts give 3 pieces.
        assertEquals(2, out.split("ツイート内容を入力してください。", -1).length - 1);
        assertEquals("一回だけ", myTweets().get(0));
    }

    @Test
    void printWOEID() throws Exception {
        assertTrue(run(LogicTweetCore::printWOEID).contains("United Kingdom - 23424975"));
    }

    @Test
    void printTrend() throws Exception {
        String out = run(() -> LogicTweetCore.printTrend(false));
        // Four seed places should give four separators. Worldwide counts every status (#coffee 2,
        // #nyc 1), and in Japan users 1 and 2 tweeted #coffee, so #coffee leads both.
        assertEquals(4, out.split("-----\n", -1).length - 1);
        assertTrue(out.contains("【Worldwide】#coffee\n") && out.contains("【Japan】#coffee\n"));
        // The stub builds trend URLs from the request's Host header, so they start with the local
        // server address.
        assertTrue(run(() -> LogicTweetCore.printTrend(true)).contains("【Worldwide】#coffee-http://127.0.0.1:"));
    }

    @Test
    void askPrintTrend() throws Exception {
        // 23424977 is United States; its only user, locked, tweeted #nyc, so #coffee must not
        // appear.
        type(() -> "23424977");
        String out = run(() -> LogicTweetCore.askPrintTrend(false));
        assertTrue(out.contains("【United States】#nyc") && !out.contains("#coffee"));
        type(() -> "Japan");
        assertTrue(run(() -> LogicTweetCore.askPrintTrend(false)).contains("適切な値を入力してください"));
    }

    @Test
    void deleteAllTweets() throws Exception {
        // 25 more own tweets make 27 for user 1.
        TwitterApiStub.load(seed("status 1 more\n".repeat(25)));
        String out = run(LogicTweetCore::deleteAllTweets);
        assertTrue(out.contains("「first #coffee」を削除しました") && out.contains("削除が完了しました。"));
        assertTrue(myTweets().isEmpty());
        // Only the statuses of fan and locked remain.
        assertEquals(2, TwitterApiStub.statuses.size());
    }

    @Test
    void rateLimitShowsSecondsUntilReset() throws Exception {
        // limit 0 makes the first call to any endpoint exceed it, since the count is raised before
        // the check. Reset is the window start plus 900 seconds, so about 900 remain right after
        // the call, and more than 800 leaves slack for run time.
        TwitterApiStub.load(seed("limit 0"));
        Matcher seconds = Pattern.compile("レートを超えてしまいました\n(\\d+)秒後にリセットされます")
                .matcher(run(() -> LogicTweetCore.search("coffee")));
        assertTrue(seconds.find());
        assertTrue(Integer.parseInt(seconds.group(1)) > 800);
    }
}
