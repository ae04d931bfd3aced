/*
 * Performs account actions on Twitter through twitter4j: posting, following back followers,
 * unfollowing non-followers or everyone, printing a timeline, search results and trends, and
 * deleting all of the account's tweets. Every action reads the shared static auth, so init must
 * run first and succeed. Follow actions page through ID lists with cursors into in-memory lists
 * and then compare them. Most Twitter errors go to errorIdentify, which writes the message to
 * CTextArea. The combined entry points run a tweet or an unfollow before refollow, and an empty
 * tweet text ends the process inside updateStatus.
 */
package tallaren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Location;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.TwitterException;

/**
 * 自動処理に必要なTwitterアクションを抽出したクラス。
 */
public class LogicTweetCore {
    /**
     * Shared by every action method through auth.twitter; it stays null until init succeeds, and
     * any action called while it is null fails with a NullPointerException.
     */
    private static LogicTwitterAuth auth;

    /**
     * 認証オブジェクトを初期化
     */
    public static void init() {
        // A null result leaves auth null and only shows the token warning, so nothing stops later
        // calls from using the null field.
        auth = LogicTwitterAuth.getObject();
        if(auth != null) {
            CTextArea.println("トークンの読み込みに成功");
        }
        else {
            Alerts.resetTokenWarning();
        }
    }

    /**
     * Tweetとリフォローを行う
     * @param message Tweetしたい文章
     */
    public static void tweet_and_refollow(String message) {
        try {
            // updateStatus exits the process on an empty message, so refollow is never reached in
            // that case; a tweet error is reported inside updateStatus and refollow still runs.
            updateStatus(message);
            refollow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * フォロー解除・再フォローを行う
     */
    public static void unfollow_and_refollow() {
        try {
            // unfollow catches its own TwitterException, so refollow runs even after an unfollow
            // failure.
            unfollow();
            refollow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tweetのみを行う
     * @param message Tweetしたい文章
     */
    public static void tweet(String message) {
        try {
            updateStatus(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollows every account the user follows that does not follow back, e.g. friends {1,2,3} and
     * followers {2} unfollow 1 and 3, logged as No.1 and No.2.
     */
    private static void unfollow() {
        CTextArea.println("フォローを解除中");
        List<Long> followersList = new ArrayList<Long>();
        List<Long> friendsList = new ArrayList<Long>();
        try {
            // Cursor -1 requests the first page; each later page uses the cursor returned by the
            // previous one.
            long cursor = -1;
            //■ フォロワー ID をすべて followersList に格納する
            while (true) {
                IDs followers = auth.twitter.getFollowersIDs(cursor);
                long[] followerIds = followers.getIDs();
                // Paging stops only when a page returns no IDs, not when the next cursor says
                // there are no more pages.
                if (0 == followerIds.length) {
                    break;
                }
                for (int i =0; i < followerIds.length; i++) {
                    followersList.add(followerIds[i]);
                }
                cursor = followers.getNextCursor();
            }

            //フォロー ID をすべて friendsList に格納する
            cursor = -1; // ← 一度使った cursor をリセットするのを忘れない
            while (true) {
                IDs friends = auth.twitter.getFriendsIDs(cursor);
                long[] friendIds = friends.getIDs();
                if (0 == friendIds.length) {
                    break;
                }
                for (int i =0; i < friendIds.length; i++) {
                    friendsList.add(friendIds[i]);
                }
                cursor = friends.getNextCursor();
            }

            //■フォローしているけど、フォローされていないユーザーのフォローを解除する
            int i = 1;
            // List.contains scans the whole follower list for each friend, and one
            // TwitterException from destroyFriendship ends the loop, leaving the remaining friends
            // followed.
            for (Long userId : friendsList) {
                if (!followersList.contains(userId)) {
                    auth.twitter.destroyFriendship(userId);
                    CTextArea.println("No." + i + ": Unfollowed:" + userId);
                    i++;
                }
            }
        } catch (TwitterException e) {
            errorIdentify(e);
        }
    }

    /**
     * Twitterフォローを全て解除します。
     */
    public static void unfollowAll() {
        // Collects every followed ID first and then unfollows them all. The counter numbers each
        // attempt from 1. A failure mid-loop is reported and stops the remaining unfollows.
        CTextArea.println("すべてのフォローを解除しています");
        List<Long> friendsList = new ArrayList<Long>();
        try {
            long cursor = -1;
            //フォロー ID をすべて friendsList に格納する
            while (true) {
                IDs friends = auth.twitter.getFriendsIDs(cursor);
                long[] friendIds = friends.getIDs();
                if (0 == friendIds.length) {
                    break;
                }
                for (int i =0; i < friendIds.length; i++) {
                    friendsList.add(friendIds[i]);
                }
                cursor = friends.getNextCursor();
            }

            //■フォローしているユーザーをすべて解除する
            int i = 1;
            for (Long userId : friendsList) {
                auth.twitter.destroyFriendship(userId);
                CTextArea.println("No." + i + ": Unfollowed:" + userId);
                i++;
            }
        } catch (TwitterException e) {
            errorIdentify(e);
        }
    }

    /**
     * 現在フォロワーのユーザーをフォローバックします。
     */
    public static void refollow() {
        // Follows back each follower who is neither already followed nor waiting on a sent follow
        // request. For example, followers {5,6,7}, friends {6} and outgoing {7} lead to a follow
        // attempt only for 5.
        CTextArea.println("フォローバックしています・・・");
        List<Long> followersList = new ArrayList<Long>();
        List<Long> friendsList = new ArrayList<Long>();
        List<Long> outgoingList = new ArrayList<Long>();
        List<Long> noProtectedList = new ArrayList<Long>();
        try {
            long cursor = -1;
            //■ フォロワー ID をすべて followersList に格納する
            while (true) {
                IDs followers = auth.twitter.getFollowersIDs(cursor);
                long[] followerIds = followers.getIDs();
                if (0 == followerIds.length) {
                    break;
                }
                for (int i =0; i < followerIds.length; i++) {
                    followersList.add(followerIds[i]);
                    System.out.println("Follower:" + followerIds[i]);
                }
                cursor = followers.getNextCursor();
            }

            //フォロー ID をすべて friendsList に格納する
            cursor = -1; // ← 一度使った cursor をリセットするのを忘れない
            while (true) {
                IDs friends = auth.twitter.getFriendsIDs(cursor);
                long[] friendIds = friends.getIDs();
                if (0 == friendIds.length) {
                    break;
                }
                for (int i =0; i < friendIds.length; i++) {
                    friendsList.add(friendIds[i]);
                }
                cursor = friends.getNextCursor();
            }

            //送信済みのフォローリクエスト ID をすべて outgoingList に格納する
            cursor = -1;
            while (true) {
                // Pending outgoing requests are collected so that followers with a request already
                // sent are skipped rather than requested again.
                IDs outgoing = auth.twitter.getOutgoingFriendships(cursor);
                long[] outgoingIds = outgoing.getIDs();
                if (0 == outgoingIds.length) {
                    break;
                }
                for (int i =0; i < outgoingIds.length; i++) {
                    outgoingList.add(outgoingIds[i]);
                }
                cursor = outgoing.getNextCursor();
            }

            //■フォローされているけど、フォローしていないユーザーがいたら、フォローする
            int i = 1;
            for (Long userId : followersList) {
                if (!friendsList.contains(userId) && !outgoingList.contains(userId)) {
                    System.out.println("userID:" + userId.toString());
                    // Each candidate costs an extra showUser call before the follow, and any error
                    // from that lookup skips the follow without reaching errorIdentify.
                    if(userExists(userId)) {
                        auth.twitter.createFriendship(userId);
                    }
                    CTextArea.println("No." + i + ": Followed:" + userId);
                    i++;
                }
            }
            CTextArea.println("フォローバック完了");

        } catch (TwitterException ex) {
            errorIdentify(ex);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any TwitterException from showUser counts as not existing, whatever its error code, so a
     * rate-limit error also returns false.
     */
    private static boolean userExists(long id) {
        boolean exists = false;
        try {
            auth.twitter.showUser(id);
            exists = true;
        }
        catch (TwitterException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * フレンドを表示します
     */
    private static void viewFriends() throws TwitterException {
        // Reads only the first cursor page of friend IDs.
        long[] friendIds = auth.twitter.getFriendsIDs(-1).getIDs();
        CTextArea.println("Showing friends(following users) IDs");
        int i = 1;
        for (long id : friendIds) {
            CTextArea.println(i + " : " + id);
            i++;
        }
    }

    /**
     * タイムラインを表示します
     * @param screenName 表示したいユーザーID twitterIDの一部
     * @param showRetweets RT表示するかどうか
     * @param showReplies リプ表示するかどうか
     */
    public static void viewTimeline(String screenName, boolean showRetweets, boolean showReplies) {
        ResponseList<Status> list = null;
        // Paging counts from page 1 and asks for 150 statuses per page.
        Paging page = new Paging(1,150);//1ページ目から150件ずつ
        CTextArea.println("Showing Timeline.");
        int finalcount = 1;//全体カウンタ
        loop:while (true) {
            try {
                list = auth.twitter.getUserTimeline(screenName,page);
            } catch (TwitterException ex) {
                errorIdentify(ex);
                return;
            }
            Iterator<Status> sIterator = list.iterator();
            while (sIterator.hasNext()) {
                Status status = sIterator.next();
                // With both flags false, retweets are dropped and so is any text beginning with
                // "@". For example, "@bob hi" and a retweet are skipped, while "hello" is printed.
                if (!showRetweets) {
                    if (status.isRetweet()) {
                        ; // Do Nothing
                    } else {
                        String text = status.getText();
                        if (showReplies) {
                            CTextArea.println(text);
                            finalcount++;
                        } else {
                            if (text.startsWith("@")) {
                                ; // Do Nothing
                            } else {
                                CTextArea.println(text);
                                finalcount++;
                            }
                        }
                    }
                } else {//RT表示
                    String text = status.getText();
                    if (showReplies) {
                        CTextArea.println(text);
                        finalcount++;
                    } else {
                        if (text.startsWith("@")) {
                            ; // Do Nothing
                        } else {
                            CTextArea.println(text);
                            finalcount++;
                        }
                    }
                }
            }
            // The loop ends at the first empty page, even if filters printed nothing on a page.
            if (list.isEmpty())//lastpage
                break loop;
            // Only pages that returned statuses advance the page number. A fetch error reports the
            // problem and returns from the method.
            page.setPage(page.getPage() + 1);//next
        }
        System.out.println("Done Showing Timeline");
    }

    /**
     * 指定した検索ワードに関するツイートを表示します
     * @param input 検索ワード
     */
    public static void search(String input) {
        try {
            Query query = new Query();
            query.setQuery(input);
            // Only the first result page of the query is read, so the hit count is the size of
            // that page, not a total.
            QueryResult result = auth.twitter.search(query);
            CTextArea.println("ヒット数 : " + result.getTweets().size());
            for (Status status : result.getTweets()) {
                CTextArea.println("@" + status.getUser().getScreenName() + ":" + status.getText());
            }
        } catch (TwitterException e) {
            errorIdentify(e);
        }
    }

    /**
     * 1回だけTweetします
     */
    public static void tweetonce() {
        String input = "";
        // Re-prompts until the line is non-empty, so updateStatus's exit-on-empty path is not
        // taken from here. The end of input returns without a tweet.
        do {
            CTextArea.println("ツイート内容を入力してください。");
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            try {
                input = br.readLine();
                // A null line means input has ended, so the method returns without tweeting. If
                // readLine throws, input keeps its empty value and the prompt repeats.
                if (input == null)
                    return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }while(input.isEmpty());
        try {
            updateStatus(input);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * WOEIDを印字します
     */
    public static void printWOEID() {
        try {
            ResponseList<Location> locations = auth.twitter.getAvailableTrends();
            for (Location location : locations) {
                CTextArea.println(location.getName() + " - " + location.getWoeid());
            }
        }
        catch (TwitterException e) {
            errorIdentify(e);
        }
    }

    /**
     *地区とトレンド検索。全世界・日本・アメリカ・イギリスだけ
     * @param printURL URLも印字する場合はtrue
     */
    public static void printTrend(boolean printURL) {
        // The four requests run one after another, and each catches its own error, so one failing
        // region does not stop the rest.
        placeTrend(1, printURL);//Global TrendView
        placeTrend(23424856, printURL);//Japan
        placeTrend(23424977, printURL);//AreaCode 23424977 - United States
        placeTrend(23424975, printURL);//United Kingdom
    }

    /**
     * 地区とトレンド検索。入力したし地区のみ
     * @param printURL URLも印字する場合はtrue
     */
    public static void askPrintTrend(boolean printURL) {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            // A null line makes Integer.parseInt throw NumberFormatException, so end of input gets
            // the same message as text that is not a number.
            placeTrend(Integer.parseInt(br.readLine()), printURL);
        } catch (IOException | NumberFormatException e) {
            CTextArea.println("適切な値を入力してください");
        }

    }

    /**
     * トレンドを地区ごとに表示
     * @param id 地区のWOEID
     * @param printURL URLも印字する場合はtrue
     */
    private static void placeTrend(int id, boolean printURL) {
        try {
            CTextArea.println("-------------------------------------------------------------");
            // The location name is read from the response for every trend line, so each line is
            // tagged with the region the server reports.
            Trends localTrends = auth.twitter.getPlaceTrends(id);
            CTextArea.println("As of : " + localTrends.getAsOf());
            if (!printURL) {
                for (Trend trend : localTrends.getTrends()) {
                    CTextArea.println("【" + localTrends.getLocation().getName() + "】" + trend.getName());
                }
            } else {
                for (Trend trend : localTrends.getTrends()) {
                    CTextArea.println("【" + localTrends.getLocation().getName() + "】" + trend.getName() + "-"
                            + trend.getURL());
                }
            }
        } catch (TwitterException e) {
            errorIdentify(e);
        }
    }

    /**
     * ツイート実行。空文字列の場合はアプリケーションを終了します
     * @param input 文章
     * @throws IOException
     */
    private static void updateStatus(String input) throws IOException {
        // Only an empty string reaches the exit branch; a null input would throw
        // NullPointerException at length().
        if (input.length() > 0) {
            try {
                final Status status = auth.twitter.updateStatus(input);
                CTextArea.println("「" + status.getText() + "」をツイートしました");
            } catch (TwitterException e) {
                errorIdentify(e);
            }
        } else {
            // System.exit ends the whole process, so callers never return from this path.
            CTextArea.println("Detected Empty String...Exiting Application");
            System.exit(0);
        }
    }

    /**
     * Twitterエラー 解析用
     * @param e 発生した例外
     */
    private static void errorIdentify(TwitterException e) {
        // Every error prints its message. Codes 88, 261 and 187 add the extra explanations below,
        // then trigger runs and the stack trace is printed.
        CTextArea.printlnLater(e.getMessage());
        if(e.getErrorCode() == 88) {
            CTextArea.printlnLater("レートを超えてしまいました");
            // For code 88 the exception's rate-limit status supplies the number of seconds until
            // the limit resets.
            CTextArea.printlnLater(e.getRateLimitStatus().getSecondsUntilReset() + "秒後にリセットされます");
        }
        else if (e.getErrorCode() == 261) {
            CTextArea.printlnLater("Twitter上のアプリの書き込み操作が凍結されました。twitter.datを削除し、ご自身で別のアプリを登録してください。");
        }
        else if (e.getErrorCode() == 187) {
            CTextArea.printlnLater("同じツイートのため、投稿できません。");
        }
        CTextArea.trigger();
        e.printStackTrace();
    }

    /**
     * すべてのツイートを削除します
     */
    public static void deleteAllTweets() {
        ResponseList<Status> list = null;
        CTextArea.println("ツイートをすべて削除しています");
        //ツイートの取得
        try {
            // The first page comes from the call without paging, so the loop below starts at page
            // 2 and appends each later page to that same list.
            list = auth.twitter.getUserTimeline();
            //2ページ目以降も、空のページまで取得
            for (Paging page = new Paging(2); ; page.setPage(page.getPage() + 1)) {
                ResponseList<Status> next = auth.twitter.getUserTimeline(page);
                if (next.isEmpty())
                    break;
                list.addAll(next);
            }
        } catch (TwitterException ex) {
            errorIdentify(ex);
            // A failure on any page returns before anything is deleted, so no partial deletion
            // follows an error while fetching.
            return;
        }
        //ツイートの削除
        Iterator<Status> sIterator = list.iterator();
        while (sIterator.hasNext()) {
            Status status = sIterator.next();
            // Each deletion has its own try, so one failed status is reported and the rest are
            // still attempted.
            try {
                auth.twitter.destroyStatus(status.getId());
                CTextArea.println("「" + status.getText() + "」を削除しました");
            } catch (TwitterException e) {
                errorIdentify(e);
            }
        }
        CTextArea.println("削除が完了しました。");
    }

}
