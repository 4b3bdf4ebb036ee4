/*
 * Stand-in for Play Games Services v2, which no registry serves: a plain replacement that lets the
 * game run. A local player is always signed in; achievements and scores are only logged. A test may
 * set offline, and the current player's lookup then fails.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayGames {
    private static final String TAG = "PlayGames";
    public static boolean offline = false;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static class AuthenticationResult {
        public boolean isAuthenticated() {
            // Always true in this stub, whereas Play Games reports true only when the player has
            // actually signed in.
            return true;
        }
    }

    public static class GamesSignInClient {
        public Task<AuthenticationResult> isAuthenticated() {
            return Tasks.forResult(new AuthenticationResult());
        }
    }

    public static class Player {
        public String getPlayerId() {
            return "local";
        }
    }

    public static class PlayersClient {
        public Task<Player> getCurrentPlayer() {
            return offline ? Tasks.forException(new IllegalStateException("offline")) : Tasks.forResult(new Player());
        }
    }

    public static class AchievementsClient {
        public void unlock(String id) {
            // Only logs here, whereas Play Games records the unlock on the player's account.
            Log.i(TAG, "unlock " + id);
        }

        public void increment(String id, int steps) {
            Log.i(TAG, "increment " + id + " by " + steps);
        }

        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
        }
    }

    public static class LeaderboardsClient {
        public void submitScore(String leaderboardId, long score) {
            Log.i(TAG, "submitScore " + leaderboardId + " " + score);
        }

        public Task<Intent> getLeaderboardIntent(String leaderboardId) {
            return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId));
        }
    }
}
