/*
 * Runs a sea-battle game screen. It builds the menu views and hosts an OpenGL surface whose
 * SceneRenderer draws and plays the game. It connects that renderer to single-player, Bluetooth
 * and real-time internet play, and to ads, achievements, a leaderboard and saved settings.
 * Touches, clicks, ad callbacks, sign-in callbacks and room callbacks arrive on the UI thread and
 * are handed to the renderer as runnables queued onto the GL thread. The renderer and
 * BluetoothService report back through mHandler's numeric message codes, and gameMode decides
 * whether outgoing moves go through sendData over Bluetooth or broadcastData to a room. Settings,
 * win counters and rating are read from SharedPreferences in onCreate and written back by
 * saveSettings.
 */
package ua.zentalio.seabattlebt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import effects.GameSounds;
import effects.Vibration;

import guis.GuiButtons;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click listener for the buttons bound in prepareViews and in the inflated menus,
 * the rewarded video listener for the theme unlock, and the settings fragment's callback, so all
 * three kinds of event land on this one object.
 */
public class MainActivity extends Activity implements
        View.OnClickListener,
        RewardedVideoAdListener, SettingsFragment.OnFragmentInteractionListener {

    /**
     * Request code for DeviceListActivity; onActivityResult passes its result to connectDevice
     * unless the service is already connected.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * Request code for the system enable-Bluetooth prompt; RESULT_OK creates the Bluetooth
     * service, any other answer shows a toast and returns to the main screen.
     */
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Request codes for the opponent picker, the invitation inbox and the waiting room, each
     * handled by its own branch of onActivityResult.
     */
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    /**
     * Request code for the achievements and leaderboard screens. onActivityResult has no case for
     * it, and the cancel handling at its end skips it, so closing those screens does not bring
     * back the Bluetooth connect buttons.
     */
    static final int RC_UNUSED = 5001;
    
    /**
     * androidWin is raised by winnerOpponent in any mode and playerWin by winnerPlayer. Both
     * persist under "aWin" and "pWin", and playerWin drives the score text and the milestone
     * achievements.
     */
    int androidWin;
    /**
     * Today's date in getDate's format, compared in onCreate with spaceThemeDate to decide whether
     * the space theme is unlocked.
     */
    String currentDate;
    /**
     * 0 for no game, or SINGLE_PLAYER, BT_GAME or INTERNET_GAME. It is written through setGameMode
     * so that the renderer's mode flags follow it.
     */
    int gameMode;
    SettingsFragment fragSettings;
    GuiButtons guiTouchEvents;
    SharedPreferences mSettings;
    int playerWin;
    private RewardedVideoAd mRewardedVideoAd;
    private Vibration gameVibration;
    /**
     * Set when onBackPressed opens the interstitial, so onAdClosed restores the main screen and
     * the Resume button instead of opening the game types menu.
     */
    private boolean shownInterstitialAdOnBackPressed = false;
    /**
     * Set when a Bluetooth link drops in the middle of a game. For that one back press it
     * suppresses the interstitial and the Resume button, and onBackPressed clears it afterwards.
     */
    private boolean deviceConnectionWasLost = false;
    Typeface myTypeFace;
    FragmentTransaction fTrans;
    private Context myContext;
    /**
     * Created in setUpOpenGLRenderer and attached to layoutForGL only when OpenGL ES 2.0 is
     * available.
     */
    GLSurfaceView mGLSurfaceView;
    private SceneRenderer renderer;
    /**
     * Asset path of the font applied to the text buttons and the score view.
     */
    static final String rFontPath = "font/game_font.ttf";

    Button bNewGame;
    Button bConnect;
    Button bResume;
    Button bBluetooth;
    Button bShowMe;
    TextView textScore;

    /**
     * Day on which the rewarded video last unlocked the space theme, persisted under
     * "spaceThemeDate". The initial "0" never equals a getDate result, so it means no unlock yet.
     */
    String spaceThemeDate = "0";
    /**
     * Counts the miss toasts shown by showGameToast, which stops after three per activity
     * instance.
     */
    int numOfToasts = 0;
    /**
     * Rate prompts requested so far, persisted under "nRateDialogs". rateAppDialogShow shows the
     * dialog only at counts 1 and 2, and its OK button jumps the count to 4.
     */
    int numOfRateDialogs = 0;
    /**
     * One-shot latches. toastShown guards the move-ships hint. incremented guards the per-game
     * achievement increment and is reset in onNewGameClicked. achievementsUpdated guards the
     * milestone backfill. duelistUnlocked is persisted and guards the multiplayer achievement.
     * canShowRateDialog limits the rate prompt to once per instance.
     */
    boolean toastShown = false;
    boolean incremented = false;
    boolean achievementsUpdated = false;
    boolean duelistUnlocked = false;
    boolean canShowRateDialog = true;

    /**
     * Set in onBluetoothGameClicked; null means Bluetooth play has not been started, and it stays
     * null on devices without an adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created by setupBTService and set back to null whenever a connected or idle service is
     * stopped from the menu paths.
     */
    private BluetoothService mBtService = null;

    private AdView adView;
    /**
     * Persisted under "noAds". When true, the banner is hidden, interstitials are skipped and the
     * space theme counts as available without a video.
     */
    boolean mNoAds = false;
    private InterstitialAd interstitialAd;
    /**
     * Set by prepareViews. english is false for ru, uk, be and kk system languages, which get a
     * smaller Show-me text size; ukrainian marks uk alone.
     */
    boolean english = true;
    boolean ukrainian = false;
    String sysLanguage;
    ProgressBar pBar;

    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient = null;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private RealTimeMultiplayerClient mRealTimeMultiPlayerClient = null;
    private InvitationsClient mInvitationsClient = null;

    /**
     * Last account passed to onConnected. It is compared by reference, so the multiplayer clients
     * and player id are fetched again only for a different account object.
     */
    GoogleSignInAccount mSignedInAccount = null;
    /**
     * Id of the latest invitation received through mInvitationCallback, cleared when that same
     * invitation is removed.
     */
    String mIncomingInvitationId = null;
    OnRealTimeMessageReceivedListener mOnRealTimeMessageReceivedListener;
    RoomUpdateCallback mRoomUpdateCallback;

    RoomConfig mRoomConfig;
    RoomStatusUpdateCallback mRoomStatusUpdateCallback;

    /**
     * Room state read by broadcastData and isServer. mRoomId comes from room creation, joining or
     * connection; mParticipants is refreshed on each room status update; mMyId is this device's
     * participant id.
     */
    String mRoomId = null;
    ArrayList<Participant> mParticipants = null;
    String mMyId = null;
    /**
     * Player id fetched asynchronously in onConnected; onConnectedToRoom needs it to look up
     * mMyId.
     */
    private String mPlayerId;
    /**
     * Ensures onConnected syncs the leaderboard only on the first successful sign-in of this
     * instance.
     */
    private boolean leaderboardIsUpdated = false;
    /**
     * Local copy of the leaderboard score, persisted under "Rating" and reconciled with the server
     * score in updateLeaderboardRating.
     */
    int savedLeaderboardRating;
    Button bInvite;
    Button bSeeInvitations;
    Button bQuickGame;
    ImageButton bSp;
    ImageButton bBt;
    ImageButton bIg;
    Button bInternetGame;
    Button bSinglePlayer;
    ViewStub menuInternetGameViewStub;
    ViewStub menuGameTypesViewStub;
    /**
     * True while the settings fragment is shown. It keeps onResume from restarting continuous
     * rendering and makes back press remove the fragment.
     */
    boolean inSettings = false;
    /**
     * True when spaceThemeDate equals today's date, or after onRewarded in this session.
     */
    boolean spaceThemeUnlocked = false;
    /**
     * Static, so a value from an earlier instance remains unless onCreate finds the "classicTheme"
     * key; it is also passed to the renderer and the sound loader.
     */
    static boolean classicTheme;
    /**
     * Mirrors the sign-in state for the settings fragment: true after sign-out or a failed
     * sign-in, false once connected. It is sent as the last settings byte.
     */
    static boolean signInButtonVisible;
    boolean sound = true;
    boolean autoTurn = true;
    /**
     * Static like classicTheme; case 20 of mHandler reads it to decide whether an explosion
     * vibrates.
     */
    static boolean vibration = false;
    static final int textColor = 0xFFFCD209;
    /**
     * Mirrored into renderer.difficulty; the three radio buttons in settings set it to 0, 1 or 2.
     */
    int difficulty = 0; //Easy by default.

    /**
     * Values stored in gameMode and switched on by setGameMode; 0 means no game is running.
     */
    static final int SINGLE_PLAYER = 1;
    static final int BT_GAME = 2;
    static final int INTERNET_GAME = 3;
    /**
     * Set by the two winner methods and cleared by onNewGameClicked. While it is true, back press
     * does not offer Resume.
     */
    boolean gameEnded = false;
    GameSounds gameSounds;

    /**
     * Created during construction on the main thread, so every message is handled on the UI
     * thread, whether it comes from BluetoothService or from the renderer on the GL thread. Codes
     * 1, 2, 4 and 5 carry Bluetooth state, received data, the device name and toast text; 6 and
     * above are game events. Renderer changes are sent back to the GL thread with
     * queueEventToRenderer.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                //Bluetooth connection state changed.
                case 1:
                    // msg.arg1 holds the new BluetoothService state.
                    switch (msg.arg1) {
                        case BluetoothService.STATE_NONE:
                            // With no connection, neither side is chosen and the opponent's stored
                            // ship positions are dropped.
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.currentPlayer = 0;
                                    renderer.opponentSavedShipsPos = "";
                                }
                            });
                            break;

                        case BluetoothService.STATE_LISTEN:
                            // The listening device becomes player1. A device that starts an
                            // outgoing connection becomes player2 in the STATE_CONNECTING case.
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.currentPlayer = renderer.player1;
                                }
                            });
                            Toast.makeText(MainActivity.this, R.string.toast_waiting_for_opponent, Toast.LENGTH_SHORT).show();
                            // The connect buttons come back only when neither the main screen nor
                            // the game types menu is showing, so a state change while the user is
                            // in a menu leaves that menu alone.
                            if (bNewGame.getVisibility() == View.GONE &&
                                    (bSinglePlayer == null || !bSinglePlayer.isShown())) {
                                bConnect.setVisibility(View.VISIBLE);
                                // Show-me appears only when the device is not already
                                // discoverable.
                                if (mBluetoothAdapter != null &&
                                        mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    bShowMe.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case BluetoothService.STATE_CONNECTING:
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.currentPlayer = renderer.player2;
                                }
                            });
                            break;
                        // On connect, the banner and connect buttons are hidden, the mode becomes
                        // BT_GAME, and the renderer starts a fresh game from the side chosen
                        // earlier in LISTEN or CONNECTING.
                        case BluetoothService.STATE_CONNECTED:
                            hideBanner();
                            bConnect.setVisibility(View.GONE);
                            bShowMe.setVisibility(View.GONE);
                            setGameMode(BT_GAME);
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.changeFrustum(11.0f);
                                    renderer.inMenu = false;
                                    renderer.reflectionStatus = 1; //Change reflection status
                                    renderer.restartGame();
                                    renderer.opponentStarted = false;
                                    // This runs on the GL thread, so the side toasts are posted
                                    // back through mHandler to reach the UI thread. The player2
                                    // side also has its look-at moved to 10, as in
                                    // startInternetGame's client branch.
                                    if (renderer.currentPlayer == renderer.player2) {
                                        renderer.changeLookAt(10.0f);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.toast_player2, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.toast_player1, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // Any side other than player2, including 0 after a reset,
                                        // is made player1 here.
                                        renderer.currentPlayer = renderer.player1;
                                    }
                                }
                            });
                            break;
                    }
                    break;

                // The device name arrives in the message bundle under "device_name".
                case 4:
                    // save the connected device's name
                    bConnect.setVisibility(View.GONE);
                    bShowMe.setVisibility(View.GONE);
                    String mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_connected_to)
                            + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;

                // Toast text comes from the service. The lost-connection text is matched
                // literally, so a change in its wording would bypass this branch.
                case 5:
                    String toast = msg.getData().getString("toast");
                    Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
                    if (toast != null && toast.equals("Device connection was lost")) {
                        // Only an in-game screen is left through onBackPressed, meaning no main
                        // screen, no settings and no game types menu. Setting the flag first keeps
                        // that back press from offering Resume or an interstitial.
                        if (!guiTouchEvents.isVisible() && !inSettings &&
                                (bSinglePlayer == null || !bSinglePlayer.isShown())) {
                            deviceConnectionWasLost = true;
                            onBackPressed();
                        }
                        bResume.setVisibility(View.GONE);
                        // Mode 0 clears all three of the renderer's mode flags.
                        setGameMode(0);
                    }
                    break;

                // msg.obj is the read buffer and msg.arg1 the byte count. An arg1 beyond the
                // buffer makes the String constructor throw, and the read is then treated as
                // empty.
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readToString = null;
                    try {
                        readToString = new String(readBuf, 0, msg.arg1);
                    } catch (StringIndexOutOfBoundsException e) {
                        Toast.makeText(MainActivity.this, R.string.toast_bluetooth_game_error, Toast.LENGTH_LONG).show();
                        readToString = "";
                    }
                    // The message kind is told by length alone; 26 characters are the opponent's
                    // ship positions.
                    if (readToString.length() == 26) {
                        final String messageData = readToString;
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.readOpponentsShipsPos(messageData);
                            }
                        });
                    }
                    // The 6-character "setCam" sent by case 6, or a bare "se", starts the camera
                    // move and sets whoseTurn to this device's player. Because this check comes
                    // first, "se" never reaches the 2-character hit branch.
                    if (readToString.length() == 6 || readToString.equals("se")) {
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.changeCamPos = true;
                                renderer.startTime = SystemClock.uptimeMillis();
                                renderer.whoseTurn = renderer.currentPlayer;
                            }
                        });
                    } else if (readToString.length() == 2) {
                        final String messageData = readToString;
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.readOpponentsHitPoint(messageData);
                            }
                        });
                    }
                    // Other lengths are errors or merged reads. Lengths 9 to 25 only raise an
                    // error toast. Exactly 8 characters starting with two digits are split as a
                    // hit followed by a camera message that arrived in the same read, so
                    // "45setCam" applies hit "45" and then moves the camera. Lengths 0, 1, 3 to 5,
                    // 7 and above 26 are ignored.
                    if (readToString.length() == 1 || (readToString.length() > 2 && readToString.length() < 6) ||
                            (readToString.length() > 6 && readToString.length() < 26)) {
                        if (readToString.length() > 8 && readToString.length() < 26) {
                            Toast.makeText(MainActivity.this, R.string.toast_bluetooth_game_error, Toast.LENGTH_LONG).show();
                        }
                        if (readToString.length() == 8 && Character.isDigit(readToString.charAt(0)) &&
                                Character.isDigit(readToString.charAt(1))) {
                            final String hitPoint = Character.toString(readToString.charAt(0)) +
                                    Character.toString(readToString.charAt(1));
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.readOpponentsHitPoint(hitPoint);
                                    renderer.changeCamPos = true;
                                    renderer.startTime = SystemClock.uptimeMillis();
                                    renderer.whoseTurn = renderer.currentPlayer;
                                }
                            });
                        }
                    }
                    break;

                //Message handling from SceneRenderer class.
                case 6:
                    // Relays the camera-change signal, "setCam" over Bluetooth and "Cam" to the
                    // room, matching the length checks each receiver applies.
                    if (gameMode == BT_GAME) {
                        sendData("setCam");
                    }
                    if (gameMode == INTERNET_GAME) {
                        broadcastData("Cam");
                    }
                    break;

                case 7:
                    // Over Bluetooth the hit point is written from a new thread, off the UI
                    // thread; broadcastData only queues tasks on the games client.
                    if (gameMode == BT_GAME) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendData(renderer.hitPointToString());
                            }
                        }).start();
                    }
                    if (gameMode == INTERNET_GAME) {
                        broadcastData(renderer.hitPointToString());
                    }
                    break;

                // Ship positions go out through sendShipsPositions, which picks the transport from
                // gameMode.
                case 8:
                    sendShipsPositions();
                    break;

                case 9:
                    Toast.makeText(MainActivity.this, R.string.wait_toast_text, Toast.LENGTH_SHORT).show();
                    break;

                case 10:
                    // Codes 10 and 11 end a single-player game as a loss or a win and refill the
                    // interstitial for the next back press or new game; code 12 is a multiplayer
                    // loss and refills nothing.
                    winnerOpponent(false);
                    reloadInterstitialAd();
                    break;

                case 11:
                    winnerPlayer();
                    reloadInterstitialAd();
                    break;

                case 12:
                    winnerOpponent(true);
                    break;

                case 13:
                    // Duelist is unlocked only while the achievements client exists, so a code 13
                    // before sign-in leaves it for a later game.
                    if (!duelistUnlocked && mAchievementsClient != null) {
                        unlockAchievement(R.string.achievement_duelist);
                        duelistUnlocked = true;
                    }
                    break;

                case 14:
                    // Code 14 ends loading: the progress bar goes, the saved settings are pushed
                    // into the renderer and rendering becomes continuous. If the main screen is
                    // not showing, the score and the GUI buttons stay hidden.
                    hideProgressBar();
                    queueEventToRenderer(new Runnable() {
                        @Override
                        public void run() {
                            renderer.autoTurn = autoTurn;
                            renderer.difficulty = difficulty;
                        }
                    });
                    textScore.setVisibility(View.VISIBLE);
                    mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    if (bNewGame.getVisibility() == View.GONE) {
                        textScore.setVisibility(View.GONE);
                        guiTouchEvents.setVisibility(false);
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.setMainMenuButtonsVisibility(false);
                            }
                        });
                    }
                    break;

                case 15:
                    // Right-on-target is incremented at most once per game; onNewGameClicked
                    // clears the latch.
                    if (!incremented) {
                        incrementAchievement(R.string.achievement_right_on_target);
                        incremented = true;
                    }
                    break;

                case 16:
                    // Miss toasts for codes 16 to 18 pass through showGameToast's limits.
                    showGameToast(R.string.toast_you_missed);
                    break;

                case 17:
                    showGameToast(R.string.toast_android_missed);
                    break;

                case 18:
                    showGameToast(R.string.toast_opponent_missed);
                    break;

                case 19:
                    if (sound) {
                        gameSounds.playMissed();
                    }
                    break;

                case 20:
                    if (sound) {
                        gameSounds.playExplosion();
                    }
                    // Sound and vibration for an explosion are separate, each behind its own
                    // setting.
                    if (vibration) {
                        gameVibration.vibrate();
                    }
                    break;
            }
        }
    };

    /**
     * Order matters here. Views are bound before the preferences are read because mNoAds hides
     * adView. The theme is settled before setUpOpenGLRenderer hands it to the renderer.
     * guiTouchEvents and gameSounds are created before onResume uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(null);
        myContext = getApplicationContext();
        prepareViews();
        mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        //Loading saved game settings and leaderboard score.
        mSettings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Today's date is taken before spaceThemeDate is read so the comparison below can decide
        // the unlock.
        currentDate = getDate();
        // Each key is read only if present, so a first launch keeps the field initialisers.
        if (mSettings.contains("aWin")) {
            androidWin = mSettings.getInt("aWin", 0);
        }
        if (mSettings.contains("pWin")) {
            playerWin = mSettings.getInt("pWin", 0);
        }
        if (mSettings.contains("Rating")) {
            savedLeaderboardRating = mSettings.getInt("Rating", 0);
        }
        if (mSettings.contains("nRateDialogs")) {
            numOfRateDialogs = mSettings.getInt("nRateDialogs", 0);
        }
        if (mSettings.contains("noAds")) {
            mNoAds = mSettings.getBoolean("noAds", false);
        }
        if (mSettings.contains("duelistUnlocked")) {
            duelistUnlocked = mSettings.getBoolean("duelistUnlocked", false);
        }
        if (mSettings.contains("classicTheme")) {
            classicTheme = mSettings.getBoolean("classicTheme", true);
        }
        if (mSettings.contains("spaceThemeDate")) {
            spaceThemeDate = mSettings.getString("spaceThemeDate", "0");
        }
        // An unlock lasts for the day it was granted; a date stored on another day leaves
        // spaceThemeUnlocked false.
        if (currentDate.equals(spaceThemeDate)) {
            spaceThemeUnlocked = true;
        }
        // A space theme saved on an earlier day falls back to classic unless ads are turned off.
        if (!classicTheme && !spaceThemeUnlocked && !mNoAds) {
            classicTheme = true;
        }
        if (mSettings.contains("DifficultyLevel")) {
            difficulty = mSettings.getInt("DifficultyLevel", 1);
        }
        if (mSettings.contains("Sounds")) {
            sound = mSettings.getBoolean("Sounds", true);
        }
        if (mSettings.contains("AutoTurn")) {
            autoTurn = mSettings.getBoolean("AutoTurn", true);
        }
        if (mSettings.contains("Vibration")) {
            vibration = mSettings.getBoolean("Vibration", false);
        }

        if (mNoAds) {
            adView.setVisibility(View.GONE);
        }
        // The score text shows the wins against the next milestone.
        setGameScore(playerWin);

        setUpOpenGLRenderer();

        //Getting screen dimension is needed for GuiButtons class.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        guiTouchEvents = new GuiButtons(width, height);

        // Ads are set up after the views exist, because their listeners touch pBar, bResume and
        // the menus.
        initializeAds();

        gameSounds = new GameSounds();
        gameVibration = new Vibration(myContext);
    }

    /**
     * Setting up OpenGL context manager and initializing renderer.
     * Also adds GLSurfaceView view to FrameLayout container here.
     */
    private void setUpOpenGLRenderer() {
        mGLSurfaceView = new GLSurfaceView(this);

        //Checking if the version of OpenGL ES supported by device is 2.0 and above.
        final ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo;
        // Without an ActivityManager, ES 2.0 is assumed and 3.0 is not.
        boolean supportsGles20 = true;
        boolean supportsGles30 = false;
        if (activityManager != null) {
            configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0 and
            // 0x30000 is 3.0.
            supportsGles30 = configurationInfo.reqGlEsVersion >= 0x30000;
            supportsGles20 = configurationInfo.reqGlEsVersion >= 0x20000;
        }
        // The renderer is built in both branches and receives mHandler for its messages back to
        // this activity, plus whether ES 3.0 is available.
        renderer = new SceneRenderer(myContext, mHandler, classicTheme , supportsGles30);
        if (supportsGles20) {
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Requests 8-bit RGBA colour, a 16-bit depth buffer and no stencil buffer.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            mGLSurfaceView.setRenderer(renderer);
            final FrameLayout mFrameLayout = findViewById(R.id.layoutForGL);
            mFrameLayout.addView(mGLSurfaceView);
        } else {
            // Without ES 2.0 the surface is never attached and the activity finishes.
            Toast.makeText(this, R.string.toast_opengles2_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Loads the banner and the first interstitial and registers this activity as the rewarded
     * video listener. The rewarded video itself is loaded on demand by loadRewardedVideoAd.
     */
    private void initializeAds(){
        //Initialize AdMob's AdView object here.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        //Initialize AdMob's InterstitialAd object here.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest interstitialAdRequest = new AdRequest.Builder()
                .build();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // The progress bar shown before interstitialAd.show() is hidden once the ad opens.
                pBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int error) {
            }

            @Override
            public void onAdClosed() {
                // The screen that follows depends on who opened the ad. onNewGameClicked leaves
                // the flag false and gets the game types menu; onBackPressed sets it and gets the
                // main screen with Resume opaque again.
                if (!shownInterstitialAdOnBackPressed) {
                    menuGameTypesVisibility(View.VISIBLE);
                } else {
                    shownInterstitialAdOnBackPressed = false;
                    mainScreenButtonsVisibility(View.VISIBLE);
                    bResume.setAlpha(1.0f);
                }
            }
        });
        interstitialAd.loadAd(interstitialAdRequest);

        //Initialize AdMob's RewardedVideoAd object here.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    /**
     * Skipped when a video is already loaded or the theme is already unlocked today.
     */
    private void loadRewardedVideoAd() {
        if (!mRewardedVideoAd.isLoaded() && !spaceThemeUnlocked) {
            mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build());
        }
    }

    /**
     * Records today as the unlock day and switches to the space theme; setTheme then saves the
     * date with the other settings.
     */
    private void unlockTheme() {
        spaceThemeDate = getDate();
        setTheme(false);
    }

    /**
     * Formats the date as day.month.two-digit year with a fixed locale, so the stored string does
     * not depend on the system language.
     */
    private String getDate() {
        Date d = new Date();
        SimpleDateFormat s = new SimpleDateFormat("dd.MM.yy", Locale.US);
        return s.format(d);
    }

    @Override
    public void onRewardedVideoStarted() {}

    /**
     * Reward callback: unlocks the space theme for the rest of the day.
     */
    @Override
    public void onRewarded(RewardItem item) {
        unlockTheme();
        spaceThemeUnlocked = true;
    }

    /**
     * If the video closes while the theme is still classic, no reward was granted, so another
     * video is requested and a toast says so. After a reward, setTheme has already cleared
     * classicTheme.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        pBar.setVisibility(View.GONE);
        if (!mRewardedVideoAd.isLoaded() && classicTheme) {
            loadRewardedVideoAd();
            Toast.makeText(this, R.string.toast_rewarded_video_closed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A failed load hides the progress bar, which also cancels the pending show requested from the
     * dialog.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (pBar.getVisibility() == View.VISIBLE) {
            pBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {}

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    /**
     * The progress bar also works as a pending-show flag. rewardedVideoDialogShow shows it when OK
     * is pressed before the video has loaded, and the finished load then plays the video at once.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (mRewardedVideoAd.isLoaded() && pBar.getVisibility() == View.VISIBLE) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if (pBar.getVisibility() == View.VISIBLE) {
            pBar.setVisibility(View.GONE);
        }
    }

    /**
     * Refills the interstitial after a game ends; an ad that is already loaded is kept.
     */
    private void reloadInterstitialAd() {
        if (!interstitialAd.isLoaded()) {
            AdRequest interstitialAdRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(interstitialAdRequest);
        }
    }

    /**
     * Binds the views that exist from the start and their listeners; buttons inside the two
     * ViewStubs are bound later, when each stub is inflated.
     */
    private void prepareViews() {
        //Checking if user's system language is Russian, Ukrainian, Belarusian or Kazakh.
        sysLanguage = Locale.getDefault().getLanguage();
        if (sysLanguage.equals("ru") || sysLanguage.equals("uk") || sysLanguage.equals("be") || sysLanguage.equals("kk")) {
            english = false;
            if (sysLanguage.equals("uk")) {
                ukrainian = true;
            }
        }

        //Create a Typeface object and set it to various text views. Set color and size if needed.
        myTypeFace = Typeface.createFromAsset(getAssets(), rFontPath);
        findViewById(R.id.sign_in_button_main_screen).setVisibility(View.GONE);//Hide "Sign in" button.
        findViewById(R.id.sign_in_button_main_screen).setOnClickListener(this);

        menuGameTypesViewStub = findViewById(R.id.gameTypesMenuViewStub);
        menuInternetGameViewStub = findViewById(R.id.internetGameMenuViewStub);
        adView = findViewById(R.id.adView);
        adView.setBackgroundColor(Color.TRANSPARENT);

        bConnect = findViewById(R.id.b_connect);
        bConnect.setTypeface(myTypeFace);
        bConnect.setTextSize(25);
        bConnect.setOnClickListener(this);

        bShowMe = findViewById(R.id.b_show_me);
        bShowMe.setTypeface(myTypeFace);
        bShowMe.setVisibility(View.GONE);
        bShowMe.setOnClickListener(this);
        // Non-English locales get a smaller Show-me text.
        if (!english) {
            bShowMe.setTextSize(22);
        } else {
            bShowMe.setTextSize(25);
        }

        textScore = findViewById(R.id.textScore);
        textScore.setTypeface(myTypeFace);
        textScore.setTextColor(textColor);
        textScore.setOnClickListener(this);

        bNewGame = findViewById(R.id.b_new_game);
        bNewGame.setTypeface(myTypeFace);
        bNewGame.setOnClickListener(this);

        bResume = findViewById(R.id.b_resume);
        bResume.setTypeface(myTypeFace);
        bResume.setVisibility(View.GONE);
        bResume.setOnClickListener(this);
        pBar = findViewById(R.id.progressBar1);
    }

    /**
     * New Game comes back only when the GUI buttons are visible, which is when the main screen is
     * up.
     */
    private void hideProgressBar() {
        pBar.setVisibility(View.GONE);
        if (guiTouchEvents.isVisible()) {
            bNewGame.setVisibility(View.VISIBLE);
        }
    }

    private void hideBanner() {
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes only while the service is connected; a null message, an empty message or any other
     * service state drops the message silently. It is called both from the UI thread and from
     * worker threads.
     */
    private void sendData(String message) {
        // Check that we're actually connected before trying anything
        if (mBtService == null || message == null) return;
        if (mBtService.getState() != BluetoothService.STATE_CONNECTED) {
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            mBtService.write(send);
        }
    }

    /**
     * The renderer encodes all ships as one string, and both receivers recognise it by its length
     * of 26.
     */
    public void sendShipsPositions() {
        if (gameMode == BT_GAME) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendData(renderer.shipPositionsToString());
                }
            }).start();
        }
        if (gameMode == INTERNET_GAME) {
            broadcastData(renderer.shipPositionsToString());
        }
    }

    /* Real-time multiplayer methods*/

    private void broadcastData(String message) {
        // Sends the same bytes as a reliable message to each participant that has joined, skipping
        // this device. With no participant list, nothing is sent. A missing room id or client
        // gives one error toast per remaining participant.
        byte[] messageBuffer = message.getBytes();

        if (mParticipants == null) return;

        Task<Integer> task;

        // Send to every other participant.
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(mMyId)) {
                continue;
            }
            if (p.getStatus() != Participant.STATUS_JOINED) {
                continue;
            }
            if (mRoomId == null || mRoomId.equals("")) {
                Toast.makeText(this, "Connection error", Toast.LENGTH_LONG).show();
                continue;
            }
            // The sent callback and the success listener are both empty, so delivery results are
            // not acted on.
            if (mRealTimeMultiPlayerClient != null) {
                //Sending reliable message.
                task = mRealTimeMultiPlayerClient.sendReliableMessage
                        (messageBuffer, mRoomId, p.getParticipantId(),
                                new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
                            @Override
                            public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
                            }
                        });
                task.addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer tokenId) {
                    }
                });
            } else {
                Toast.makeText(this, "Connection error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces any earlier service with a new one bound to mHandler, so its state and data
     * messages reach cases 1 to 5. A new service still in STATE_NONE is started.
     */
    private void setupBTService() {
        mBtService = new BluetoothService(mHandler);
        // Initialize the BluetoothService to perform bluetooth connections
        if (mBtService.getState() == BluetoothService.STATE_NONE) {
            mBtService.start();
        }
    }

    /**
     * Asks the system to make the device discoverable for 300 seconds unless it already is; the
     * system shows its own prompt.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Shows or hides the main screen as a whole: New Game, the score, the GUI button hit areas and
     * the renderer's menu buttons. Hiding also hides Resume, but showing leaves Resume for the
     * caller to decide. The sea sound starts on show when the classic theme and sound are on.
     */
    private void mainScreenButtonsVisibility(final int v) {
        bNewGame.setVisibility(v);
        textScore.setVisibility(v);
        final boolean isVisible = v == View.VISIBLE;
        guiTouchEvents.setVisibility(isVisible);
        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.setMainMenuButtonsVisibility(isVisible);
            }
        });
        if (sound && classicTheme && v == View.VISIBLE) {
            gameSounds.playSoundSea();
        }
        if (v == View.GONE) {
            bResume.setVisibility(v);
        }
    }

    /**
     * The stub can be inflated only once. getParent() is non-null only before inflation, so the
     * first show inflates and binds the buttons. Later calls toggle the stub, whose setVisibility
     * then applies to the inflated layout. Hiding stops the classic sea sound.
     */
    private void menuGameTypesVisibility(final int v) {

        switch (v) {
            case View.VISIBLE:
                if (menuGameTypesViewStub.getParent() != null) {
                    menuGameTypesViewStub.inflate();
                    bSinglePlayer = findViewById(R.id.b_single_player);
                    bSinglePlayer.setTypeface(myTypeFace);
                    bSinglePlayer.setTextSize(24);
                    bSinglePlayer.setOnClickListener(this);

                    bSp = findViewById(R.id.buttonSp);
                    bSp.setOnClickListener(this);
                    bBt = findViewById(R.id.buttonBt);
                    bBt.setOnClickListener(this);
                    bIg = findViewById(R.id.buttonIg);
                    bIg.setOnClickListener(this);

                    bBluetooth = findViewById(R.id.b_bluetooth);
                    bBluetooth.setTypeface(myTypeFace);
                    bBluetooth.setTextSize(24);
                    bBluetooth.setOnClickListener(this);

                    bInternetGame = findViewById(R.id.internetGameButton);
                    bInternetGame.setTextSize(24);
                    bInternetGame.setTypeface(myTypeFace);
                    bInternetGame.setOnClickListener(this);
                } else {
                    menuGameTypesViewStub.setVisibility(View.VISIBLE);
                }
                break;
            case View.GONE:
                if (menuGameTypesViewStub != null) {
                    menuGameTypesViewStub.setVisibility(View.GONE);
                }
                break;
        }
        if (v == View.GONE && classicTheme && sound) {
            gameSounds.stopSoundSea();
        }
    }

    /**
     * Miss hints go only to new players: they appear while both win counters are zero, and at most
     * three times per activity instance.
     */
    private void showGameToast(int toast) {
        if (numOfToasts < 3 && androidWin == 0 && playerWin == 0) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            numOfToasts++;
        }
    }

    /**
     * Counts a loss, adds 1 to the leaderboard rating, refreshes the score text and shows the
     * dialog for a multiplayer or single-player loss. The banner returns unless ads are off.
     */
    private void winnerOpponent(boolean multiPlayerGame) {
        gameEnded = true;
        androidWin++;
        updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 1);
        setGameScore(playerWin);
        if (multiPlayerGame) {
            alertDialogShow(R.string.title_w_dialog_opponent_won);
        } else {
            alertDialogShow(R.string.title_w_dialog_android_won);
        }
        if (!mNoAds && adView.getVisibility() == View.GONE) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each win adds 2 to the rating. Reaching an exact milestone count also unlocks that
     * milestone's achievement and adds a bonus. For example, the 20th win adds 2 and then 10, and
     * the score text becomes "20/30". The first win only unlocks its achievement.
     */
    private void winnerPlayer() {
        gameEnded = true;
        playerWin++;
        updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 2);
        switch (playerWin) {
            case 1:
                unlockAchievement(R.string.achievement_good_beginning);
                break;
            case 10:
                unlockAchievement(R.string.achievement_lieutenant);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 5);
                break;
            case 20:
                unlockAchievement(R.string.achievement_commander);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 10);
                break;
            case 30:
                unlockAchievement(R.string.achievement_captain);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 15);
                break;
            case 40:
                unlockAchievement(R.string.achievement_rearadmiral);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 20);
                break;
            case 50:
                unlockAchievement(R.string.achievement_viceadmiral);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 25);
                break;
            case 100:
                unlockAchievement(R.string.achievement_admiral);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 50);
                break;
            case 500:
                unlockAchievement(R.string.achievement_veteran);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 100);
                break;
            case 1000:
                unlockAchievement(R.string.achievement_for_the_sea_prowess);
                updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 200);
                break;
        }
        setGameScore(playerWin);
        alertDialogShow(R.string.title_w_dialog_you_win);
        if (!mNoAds && adView.getVisibility() == View.GONE) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes every persisted field with apply() on a new thread. The fields are read when the
     * thread runs, so a change made just after the call may be saved too.
     */
    public void saveSettings() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("DifficultyLevel", difficulty);
                editor.putBoolean("Sounds", sound);
                editor.putBoolean("AutoTurn", autoTurn);
                editor.putBoolean("Vibration", vibration);
                editor.putInt("aWin", androidWin);
                editor.putInt("pWin", playerWin);
                editor.putInt("Rating", savedLeaderboardRating);
                editor.putInt("nRateDialogs", numOfRateDialogs);
                editor.putBoolean("noAds", mNoAds);
                editor.putBoolean("classicTheme", classicTheme);
                editor.putBoolean("duelistUnlocked", duelistUnlocked);
                editor.putString("spaceThemeDate",spaceThemeDate);
                editor.apply();
            }
        }).start();
    }

    /**
     * Shows a dialog with a single OK button. If building or showing it throws a RuntimeException,
     * the same title appears as a long toast instead. Nothing is shown while the activity is
     * finishing.
     */
    private void alertDialogShow(int dialogTitle) {
        if(isFinishing()) { return; }
        try {
            AlertDialog.Builder alertWinner = new AlertDialog.Builder(this);
            alertWinner.setPositiveButton("OK", null);
            alertWinner.setIcon(R.drawable.ic);
            alertWinner.setTitle(dialogTitle);
            alertWinner.show();
        } catch (RuntimeException e) {
            Toast.makeText(this, dialogTitle, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the wins over the next milestone, the smallest threshold above the count. For example,
     * 7 gives "7/10", 10 gives "10/20", 750 gives "750/1K" and 6000 gives "6000/10K"; every count
     * from 5000 up uses /10K.
     */
    private void setGameScore(int gameScore) {
        String score = String.valueOf(gameScore);
        if (gameScore < 10) {
            score = score + "/10";
        } else if (gameScore >= 10 && gameScore < 20) {
            score = score + "/20";
        } else if (gameScore >= 20 && gameScore < 30) {
            score = score + "/30";
        } else if (gameScore >= 30 && gameScore < 40) {
            score = score + "/40";
        } else if (gameScore >= 40 && gameScore < 50) {
            score = score + "/50";
        } else if (gameScore >= 50 && gameScore < 100) {
            score = score + "/100";
        } else if (gameScore >= 100 && gameScore < 500) {
            score = score + "/500";
        } else if (gameScore >= 500 && gameScore < 1000) {
            score = score + "/1K";
        } else if (gameScore >= 1000 && gameScore < 2000) {
            score = score + "/2K";
        } else if (gameScore >= 2000 && gameScore < 3000) {
            score = score + "/3K";
        } else if (gameScore >= 3000 && gameScore < 5000) {
            score = score + "/5K";
        } else {
            score = score + "/10K";
        }
        textScore.setText(score);
    }

    /**
     * True when an active network exists and is connected or connecting; without a
     * ConnectivityManager it returns false.
     */
    private boolean connectedToInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
        }
        return isConnected;
    }

    /**
     * An offline call returns without counting. Each online call raises numOfRateDialogs first, so
     * the dialog appears at counts 1 and 2, and a third call only disables further prompts.
     * canShowRateDialog is cleared once the dialog is shown, so there is at most one prompt per
     * activity instance.
     */
    private void rateAppDialogShow() {
        if(isFinishing()) { return; }
        if (!connectedToInternet()) {
            return;
        }

        numOfRateDialogs++;
        if (numOfRateDialogs > 2) {
            canShowRateDialog = false;
        } else {
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
            alertBox.setTitle(R.string.title_rate_dialog);
            alertBox.setMessage(R.string.message_rate_dialog);
            alertBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting pushes the counter past the limit, so once settings are saved the
                    // prompt does not come back.
                    canShowRateDialog = false;
                    numOfRateDialogs = 4;
                    try {
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the store listing through the market URI scheme; if no app handles
                        // it, the exception is only printed.
                        rateIntent.setData(Uri.parse("market://details?id=ua.zentalio.seabattlebt"));
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
            alertBox.setNegativeButton(android.R.string.no, null);
            alertBox.setIcon(R.mipmap.ic_launcher);
            alertBox.show();
            canShowRateDialog = false;
        }
    }

    /**
     * Switches the theme. The sound pool is released; then, on a new thread, the GL view is
     * paused, the renderer reloads its theme and the view resumes. Settings are saved at once with
     * the new value.
     */
    private void setTheme(final boolean classic) {
        classicTheme = classic;
        gameSounds.releaseSoundPool();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGLSurfaceView.onPause();
                renderer.classicTheme = classic;
                renderer.themeChanged();
                mGLSurfaceView.onResume();
            }
        }).start();
        saveSettings();
    }

    /**
     * Mirrors the mode into the renderer's three flags, with at most one of them true. 0 clears
     * all three; any other value changes gameMode but leaves the renderer flags as they were.
     */
    private void setGameMode(int gameMode) {
        this.gameMode = gameMode;
        switch (gameMode) {
            case 0:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.singlePlayer = false;
                        renderer.btGame = false;
                        renderer.internetGame = false;
                    }
                });
                break;
            case SINGLE_PLAYER:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.singlePlayer = true;
                        renderer.btGame = false;
                        renderer.internetGame = false;
                    }
                });
                break;
            case BT_GAME:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.singlePlayer = false;
                        renderer.btGame = true;
                        renderer.internetGame = false;
                    }
                });
                break;
            case INTERNET_GAME:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.singlePlayer = false;
                        renderer.btGame = false;
                        renderer.internetGame = true;
                    }
                });
                break;
        }
    }

    //Show AlertDialog that asks the user if he wants to watch video to unlock new space theme.
    private void rewardedVideoDialogShow() {
        if(isFinishing()) { return; }
        // Offline, only a try-later toast appears. On OK, a loaded video plays at once; otherwise
        // the progress bar is shown and onRewardedVideoAdLoaded plays the video when loading
        // finishes.
        if (!connectedToInternet()) {
            Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(R.string.title_rv_dialog);
        alertBox.setMessage(R.string.message_rv_dialog);
        alertBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    pBar.setVisibility(View.VISIBLE);
                }
            }
        });
        alertBox.setNegativeButton(android.R.string.no, null);
        alertBox.setIcon(R.drawable.space_theme);
        alertBox.show();
    }

    // Override appropriate lifecycle methods
    @Override
    protected void onResume() {
        // Resumes the ads and tries a silent sign-in each time the activity returns. Continuous
        // rendering restarts unless settings are open, and the renderer is told to rebuild its
        // reflection.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(this);
        }
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        signInSilently();

        if (!inSettings) {
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.needNewReflection = true;
            }
        });

        // Sounds released in onPause are reloaded here only when the main-screen GUI is not
        // showing.
        if (sound && !guiTouchEvents.isVisible()) {
            gameSounds.initSounds(myContext, classicTheme, false);
        }
    }

    @Override
    protected void onPause() {
        // Rendering drops to on-demand and every sound is released. The invitation callback
        // registered in onConnected is removed at the end.
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(this);
        }
        if (adView != null) {
            adView.pause();
        }
        if (sound && classicTheme) {
            gameSounds.stopSoundSea();
        }
        if(gameSounds != null){
            gameSounds.releaseSoundPool();
        }
        super.onPause();

        if (mInvitationsClient != null) {
            mInvitationsClient.unregisterInvitationCallback(mInvitationCallback);
        }
    }

    @Override
    public void onStart() {
        // Restarts the GL view that onStop paused.
        mGLSurfaceView.onResume();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Leaving the activity also leaves any real-time room and clears the keep-screen-on flag.
        leaveRoom();
        if(gameSounds != null){
            gameSounds.releaseSoundPool();
        }
        mGLSurfaceView.onPause();
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // Queued messages and runnables are removed from mHandler so none runs after destruction,
        // and the Bluetooth service is stopped.
        if(mRewardedVideoAd != null){
            mRewardedVideoAd.destroy(this);
        }
        super.onDestroy();
        if (mBtService != null) {
            mBtService.stop();
        }
        mHandler.removeCallbacksAndMessages(null);
        if(gameSounds != null){
            gameSounds.releaseSoundPool();
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // On the main screen, with the GUI visible, back press closes a connected Bluetooth link
        // and finishes the activity. Anywhere else it returns to the main screen: menus and
        // connect buttons hide, the renderer goes back to menu mode, and an interstitial may come
        // first.
        if(gameSounds != null){
            gameSounds.releaseSoundPool();
        }
        if (guiTouchEvents.isVisible()) {
            if (mBtService != null) {
                if (mBtService.getState() == BluetoothService.STATE_CONNECTED) {
                    mBtService.stop();
                    mBtService = null;
                }
            }
            finish();
        } else {
            menuInternetGameViewStub.setVisibility(View.GONE);
            menuGameTypesVisibility(View.GONE);
            bConnect.setVisibility(View.GONE);
            bShowMe.setVisibility(View.GONE);
            queueEventToRenderer(new Runnable() {
                @Override
                public void run() {
                    renderer.inMenu = true;
                    renderer.timeForSlidingTex = SystemClock.uptimeMillis();
                    renderer.reflectionStatus = 0; //Change reflection status
                    renderer.changeShipInMenu();
                }
            });
            // A connected Bluetooth game is kept when returning to the menu so Resume can continue
            // it; a listening or connecting service is stopped.
            if (mBtService != null && mBtService.getState() != BluetoothService.STATE_CONNECTED) {
                mBtService.stop();
                mBtService = null;
            }
            if (!mNoAds) {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
                // Resume is made transparent while the ad is up; onAdClosed restores it together
                // with the main screen.
                if (interstitialAd.isLoaded() && !inSettings && !deviceConnectionWasLost) {
                    shownInterstitialAdOnBackPressed = true;
                    pBar.setVisibility(View.VISIBLE);
                    interstitialAd.show();
                    bResume.setAlpha(0.0f);
                } else {
                    mainScreenButtonsVisibility(View.VISIBLE);
                }
            } else {
                mainScreenButtonsVisibility(View.VISIBLE);
            }

            // Resume is offered only for a game still in progress whose link did not drop; the
            // lost-connection flag is consumed here.
            if (gameMode == BT_GAME || gameMode == SINGLE_PLAYER || gameMode == INTERNET_GAME) {
                if (!gameEnded) {
                    if (!deviceConnectionWasLost) {
                        bResume.setVisibility(View.VISIBLE);
                    }
                }
                deviceConnectionWasLost = false;
            }
            // Leaving settings removes the fragment and restarts continuous rendering; a commit
            // refused in the current state is logged to Crashlytics.
            if (inSettings) {
                try {
                    if (fragSettings != null) {
                        fTrans = getFragmentManager().beginTransaction();
                        fTrans.remove(fragSettings);
                        fTrans.commit();
                        fragSettings = null;
                    }
                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                }
                inSettings = false;
                mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
            // Settings are saved on every return to the main screen, including values changed in
            // the fragment.
            saveSettings();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Three separate switches handle the action. DOWN also dispatches the GUI button hit, MOVE
        // sets actionMove while any other action clears it, and UP hands the release to the
        // renderer. Returning false leaves the event unconsumed. The framework reuses the event
        // once this returns, so the queued events get its coordinates, read now.
        final float x = ev.getX(), y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int guiId = guiTouchEvents.getGuiId(x, y);
                switch (guiId) {
                    case 2: //Theme button.
                        // On the classic theme, a theme already unlocked today loads after a 70 ms
                        // delay so the progress bar can appear first; otherwise a rewarded video
                        // is offered. From the space theme, the switch back to classic uses the
                        // same delay.
                        if (classicTheme) {
                            if (spaceThemeUnlocked) { //Space theme is unlocked for today.
                                mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                                pBar.setVisibility(View.VISIBLE);
                                //Load space theme with a little delay to make progressbar appear.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setTheme(false);
                                        }
                                    }, 70);
                                }
                            if (!spaceThemeUnlocked) {
                                loadRewardedVideoAd();
                                rewardedVideoDialogShow();
                            }
                        } else {
                            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                            pBar.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setTheme(true);
                                    }
                                }, 70);
                        }
                        break;
                    case 1: //Settings button.
                        onSettingsClicked();
                        break;
                    case 3: //Achievements button.
                        onAchievementsClicked();
                        break;
                    case 4: //Leaderboard button.
                        showLeaderboardsRequested();
                        break;
                    case 0:
                        break;
                    default:
                        break;
                }
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.actionDown = true;
                        renderer.eventX = x;
                        renderer.eventY = y;
                        // When a multiplayer game has started but the opponent has not, a touch
                        // posts code 9 for the wait toast.
                        if ((renderer.btGame || renderer.internetGame) &&
                                !renderer.opponentStarted && renderer.gameStarted) {
                            mHandler.sendEmptyMessage(9);
                        }
                    }
                });
                break;
            default:
                break;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.eventX = x;
                        renderer.eventY = y;
                        renderer.actionMove = true;
                    }
                });
                break;
            default:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.actionMove = false;
                    }
                });
                break;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        if (renderer.changeCamPos) {//Returns when cam is still in change mode
                            return;
                        }
                        // After a game ends, a release starts the camera move before the tap is
                        // passed on.
                        if (renderer.gameEnded) {
                            renderer.startTime = SystemClock.uptimeMillis();
                            renderer.changeCamPos = true;
                        }
                        renderer.eventX = x;
                        renderer.eventY = y;
                        renderer.actionUp = true;
                    }
                });
                break;
            default:
                break;
        }
        return false;
    }

    /* Start Real-Time Multiplayer services methods*/

    // Open the create-game UI. You will get back an onActivityResult
    // and figure out what to do.
    public void onInvitePlayersClicked(View view) {
        // Without the games client the user is sent to sign in first. The picker allows exactly
        // one opponent, and its result returns in onActivityResult under RC_SELECT_PLAYERS.
        if ((mGoogleSignInClient == null) || (mRealTimeMultiPlayerClient == null)) {
            startSignInIntent();
            return;
        }
        mRealTimeMultiPlayerClient.getSelectOpponentsIntent(1, 1)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            startActivityForResult(intent, RC_SELECT_PLAYERS);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addOnFailureListener(createFailureListener("There was a problem selecting opponents."));
    }

    // Open the inbox UI to see incoming invitations.
    public void onSeeInvitationsClicked(View view) {
        // Uses mInvitationsClient, which onConnected sets together with the multiplayer client.
        if ((mGoogleSignInClient == null) || (mRealTimeMultiPlayerClient == null)) {
            startSignInIntent();
            return;
        }
        mInvitationsClient.getInvitationInboxIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            startActivityForResult(intent, RC_INVITATION_INBOX);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addOnFailureListener(createFailureListener("There was a problem getting the inbox."));
    }

    // Open the quick game UI.
    public void onQuickGameClicked(View view) {
        // Needs the room callbacks that onInternetGameClicked creates; without them the click does
        // nothing. The quick game button stays disabled and the progress bar visible until the
        // waiting room returns.
        if ((mGoogleSignInClient == null) || (mRealTimeMultiPlayerClient == null)) {
            startSignInIntent();
            return;
        }
        if(mOnRealTimeMessageReceivedListener == null){ return; }
        startQuickGame();
        if (bQuickGame != null) {
            bQuickGame.setEnabled(false);
        }
        pBar.setVisibility(View.VISIBLE);
    }

    /**
     * Resets to no mode and opens the game types menu, either directly or after an interstitial
     * whose onAdClosed opens it. A running internet game leaves its room, a connected Bluetooth
     * link is stopped, and the per-game achievement latch is cleared.
     */
    public void onNewGameClicked() {
        gameEnded = false;
        if (gameMode == INTERNET_GAME) {
            leaveRoom();
        }
        setGameMode(0);
        // pBar is shown before the ad and hidden again in onAdOpened.
        if (interstitialAd.isLoaded() && !mNoAds) {
            pBar.setVisibility(View.VISIBLE);
            if (!mNoAds) {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                }
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        } else {
            menuGameTypesVisibility(View.VISIBLE);
        }
        mainScreenButtonsVisibility(View.GONE);

        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.currentPlayer = 0;
                //Type of game is chosen later from the game types menu.
                renderer.btGame = false;
                renderer.singlePlayer = false;
                renderer.internetGame = false;
            }
        });
        if (mBtService != null) {
            if (mBtService.getState() == BluetoothService.STATE_CONNECTED) {
                mBtService.stop();
                mBtService = null;
                if (interstitialAd.isLoaded() && !mNoAds) {
                    interstitialAd.show();//Show ad after the Bluetooth connection is stopped.
                }
            }
        }
        incremented = false;
        saveSettings();
        if (sound) {
            gameSounds.initSounds(myContext, classicTheme, false);
        }
    }

    public void onSinglePlayerClicked() {
        // From three wins on, the rate prompt may appear; otherwise new players with at most three
        // wins and three losses get the move-ships hint once. Then the menu closes and the
        // renderer starts a fresh single-player game with its camera set for play.
        if (playerWin > 2 && canShowRateDialog && !isFinishing()) {
            rateAppDialogShow();
        } else if (!toastShown && (playerWin <= 3 && androidWin <= 3)) {
            Toast.makeText(this, R.string.toast_move_ships, Toast.LENGTH_SHORT).show();
            toastShown = true;
        }
        menuGameTypesVisibility(View.GONE);
        hideBanner();
        pBar.setVisibility(View.GONE);
        setGameMode(SINGLE_PLAYER);
        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.inMenu = false;
                renderer.reflectionStatus = 1; //Change reflection status
                renderer.androidWon = false;
                renderer.changeCamPos = false;
                renderer.nextTurn = false;
                renderer.androidAgain = false;
                renderer.restartGame();
                renderer.camParameter = 1;
                renderer.changeFrustum(11.0f);
                renderer.changeLookAt(20.0f);
            }
        });
    }

    public void onBluetoothGameClicked() {
        // Get local bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return;
        }

        // If BT is not on, request that it be enabled.
        // setupBTService() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the BT session
        } else if (mBtService == null) {
            setupBTService();
        }

        // A service that exists but is idle in STATE_NONE is restarted.
        if (mBtService != null && mBtService.getState() == BluetoothService.STATE_NONE) {
            // Start the Bluetooth services
            mBtService.start();
        }
        // The connect buttons show even while the enable prompt is pending; b_connect checks the
        // adapter and service again when pressed.
        bConnect.setVisibility(View.VISIBLE);
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            bShowMe.setVisibility(View.VISIBLE);
        }
        menuGameTypesVisibility(View.GONE);
        deviceConnectionWasLost = false;
        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.opponentSavedShipsPos = "";
            }
        });
    }

    /**
     * Inflates the internet menu on first use and binds its buttons, then creates the listener and
     * callbacks that the quick game, invite and inbox flows pass to their room configs.
     */
    public void onInternetGameClicked() {
        if (mGoogleSignInClient == null) {
            startSignInIntent();
        }
        if (menuInternetGameViewStub.getParent() != null) {
            menuInternetGameViewStub.inflate();
            bInvite = findViewById(R.id.button_invite_players);
            bInvite.setTypeface(myTypeFace);
            bSeeInvitations = findViewById(R.id.button_see_invitations);
            bSeeInvitations.setTypeface(myTypeFace);
            bQuickGame = findViewById(R.id.button_quick_game);
            bQuickGame.setTypeface(myTypeFace);
        } else {
            menuInternetGameViewStub.setVisibility(View.VISIBLE);
        }
        bQuickGame.setEnabled(true);
        menuGameTypesVisibility(View.GONE);
        createRealTimeListenerAndCallbacks();
    }

    public void onAchievementsClicked() {
        // The milestone backfill runs once per instance after the achievements client exists. A
        // SecurityException from the games client becomes a try-later toast.
        try {
            if (!achievementsUpdated) {
                achievementsUpdated = updateAchievements();
            }
            showAchievementsRequested();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; the game types menu has both text buttons and image buttons
        // for the same modes.
        switch (v.getId()) {
            case R.id.b_new_game:
                onNewGameClicked();
                break;

            case R.id.b_resume:
                // Resume hides the main screen and puts the renderer back into game view at its
                // current eyeX.
                hideBanner();
                mainScreenButtonsVisibility(View.GONE);
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.changeLookAt(renderer.eyeX);
                        renderer.inMenu = false;
                        renderer.reflectionStatus = 1; //Change reflection status
                        renderer.changeFrustum(11.0f);
                    }
                });
                if (sound) {
                    gameSounds.initSounds(myContext, classicTheme, false);
                }
                if (sound && classicTheme) {
                    gameSounds.stopSoundSea();
                }
                break;
            case R.id.b_connect:
                if (mBtService == null) {
                    Toast.makeText(this, "mBtService==null", Toast.LENGTH_SHORT).show();
                }
                if (mBluetoothAdapter != null && mBtService != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        // If not yet connected, the device picker opens and the side is reset to
                        // 0. If already connected, a STATE_CONNECTED message replays the connect
                        // setup of case 1.
                        if (mBtService.getState() != BluetoothService.STATE_CONNECTED) {
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                            queueEventToRenderer(new Runnable() {
                                @Override
                                public void run() {
                                    renderer.currentPlayer = 0;
                                }
                            });
                        }
                        if (mBtService.getState() == BluetoothService.STATE_CONNECTED) {
                            mHandler.obtainMessage(1, BluetoothService.STATE_CONNECTED, -1).sendToTarget();
                        }
                        bConnect.setVisibility(View.GONE);
                        bShowMe.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(this, "!mBluetoothAdapter.isEnabled()", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    return;
                }
                break;
            case R.id.b_show_me:
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        // Only an enabled adapter leads to the discoverable request; with
                        // Bluetooth off the button stays visible.
                        ensureDiscoverable();
                    } else {
                        return;
                    }
                }
                bShowMe.setVisibility(View.GONE);
                break;
            case R.id.b_single_player:
            case R.id.buttonSp:
                onSinglePlayerClicked();
                break;
            case R.id.buttonBt:
                onBluetoothGameClicked();
                break;
            case R.id.buttonIg:
            case R.id.internetGameButton:
                onInternetGameClicked();
                break;
            case R.id.b_bluetooth:
                onBluetoothGameClicked();
                break;
            default:
                break;
        }
    }

    private void showSignInButton() {
        signInButtonVisible = true;
    }

    private void showSignOutButton() {
        signInButtonVisible = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch. After the switch, any cancelled result except
        // RC_UNUSED brings back the Bluetooth connect buttons when a service exists but is not
        // connected.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK && mBtService != null) {
                    if (mBtService.getState() != BluetoothService.STATE_CONNECTED) {
                        connectDevice(data);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setupBTService();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
                break;
            case RC_SIGN_IN: {
                // A failed sign-in clears the clients and shows the API message, or a generic text
                // when it has none.
                Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // The signed in account is stored in the result.
                    onConnected(signInTask.getResult(ApiException.class));
                } catch (ApiException apiException) {
                    String message = apiException.getMessage();
                    if (message == null || message.isEmpty()) {
                        message = getString(R.string.signin_other_error);
                    }
                    onDisconnected();
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this).setMessage(message)
                                .setNeutralButton(android.R.string.ok, null).show();
                    }
                }
                break;
            }
            case RC_SELECT_PLAYERS:
                // we got the result from the "select players" UI -- ready to create the room
                if (resultCode == 10001) { // Reconnect required.
                    Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
                    if (mGoogleSignInClient != null) {
                        signOut();
                    }
                    break;
                }
                // The callbacks are created before the room is built, because RoomConfig reads
                // them from the fields.
                if (mGoogleSignInClient != null) {
                    createRealTimeListenerAndCallbacks();
                    handleSelectPlayersResult(resultCode, data);
                }
                break;
            case RC_INVITATION_INBOX:
                // we got the result from the "select invitation" UI (invitation inbox). We're
                // ready to accept the selected invitation:
                if (resultCode == 10001) { // Reconnect required.
                    Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
                    if (mGoogleSignInClient != null) {
                        signOut();
                    }
                    break;
                }
                if (mGoogleSignInClient != null) {
                    createRealTimeListenerAndCallbacks();
                    handleInvitationInboxResult(resultCode, data);
                }
                break;
            case RC_WAITING_ROOM:
                // we got the result from the "waiting room" UI.
                if (bQuickGame != null) {
                    bQuickGame.setEnabled(true);
                }
                pBar.setVisibility(View.GONE);
                if (resultCode == Activity.RESULT_OK) {
                    // ready to start playing
                    startInternetGame();
                } else if (resultCode == 10005) {
                    // player wants to leave the room.
                    leaveRoom();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Waiting room was dismissed with the back button, so we leave the room.
                    leaveRoom();
                } else if (resultCode == 10001) {
                    // Reconnect required.
                    if (mGoogleSignInClient != null) {
                        signOut();
                    }
                }
                break;
        }
        if(resultCode == RESULT_CANCELED && requestCode != RC_UNUSED) {
            if (mBtService != null && mBtService.getState() != BluetoothService.STATE_CONNECTED){
                bConnect.setVisibility(View.VISIBLE);
                if (mBluetoothAdapter != null && mBluetoothAdapter.getScanMode() !=
                        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    bShowMe.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = null;
        // Reads the address that DeviceListActivity put in the result extras. An invalid address
        // makes getRemoteDevice throw IllegalArgumentException, which is shown as a game error
        // toast.
        Bundle extras = data.getExtras();
        if (extras != null) {
            address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        }
        if (address != null) {
            try {
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                if (mBtService != null) {
                    mBtService.connect(device, true);
                }
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.toast_bluetooth_game_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Google Play services API methods*/

    public void showAchievementsRequested() {
        // Backfills the milestones each time the list opens, then shows it; without a client the
        // sign-in flow starts instead.
        if (mAchievementsClient != null) {
            updateAchievements();  //when achievements window is opened
            mAchievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            try{startActivityForResult(intent, RC_UNUSED);}
                            catch (ActivityNotFoundException | NullPointerException e){
                                Toast.makeText(MainActivity.this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            startSignInIntent();
        }
    }

    private boolean updateAchievements() {
        if (mAchievementsClient == null) {
            return false;
        }
        // Covers wins recorded while no games client existed. Each milestone is unlocked once the
        // win count has reached it.
        if (playerWin >= 10) {
            unlockAchievement(R.string.achievement_lieutenant);
        }
        if (playerWin >= 20) {
            unlockAchievement(R.string.achievement_commander);
        }
        if (playerWin >= 30) {
            unlockAchievement(R.string.achievement_captain);
        }
        if (playerWin >= 40) {
            unlockAchievement(R.string.achievement_rearadmiral);
        }
        if (playerWin >= 50) {
            unlockAchievement(R.string.achievement_viceadmiral);
        }
        if (playerWin >= 100) {
            unlockAchievement(R.string.achievement_admiral);
        }
        if (playerWin >= 500) {
            unlockAchievement(R.string.achievement_veteran);
        }
        // Returning true tells onAchievementsClicked that the backfill ran, so the latch closes.
        return true;
    }
    
    public void unlockAchievement(int achievementIdResource) {
        // Does nothing until sign-in has provided the client, so progress made while signed out is
        // covered only by updateAchievements.
        if (mAchievementsClient != null) {
            mAchievementsClient.unlock(getString(achievementIdResource));
        }
    }

    public void incrementAchievement(int achievementIdResource) {
        // Adds one step each call; like unlockAchievement, it does nothing while signed out.
        if (mAchievementsClient != null) {
            mAchievementsClient.increment(getString(achievementIdResource), 1);
        }
    }

    public void showLeaderboardsRequested() {
        // Syncs the rating with an increment of 0 before showing the board; without a client it
        // shows a toast and asks for sign-in.
        updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 0);
        if (mLeaderboardsClient != null) {
            mLeaderboardsClient
                    .getLeaderboardIntent(getString(R.string.leaderboard_sea_battle_leaders))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            try{startActivityForResult(intent, RC_UNUSED);}
                            catch (ActivityNotFoundException ignored){
                                Toast.makeText(MainActivity.this, R.string.show_leaderboard_toast, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, R.string.show_leaderboard_toast, Toast.LENGTH_LONG).show();
            startSignInIntent();
        }
    }

    private void updateLeaderboardRating(final String leaderboardID, final int scoreIncrement) {
        // The local rating rises at once, even offline. When the server score arrives, a lower
        // local value is lifted to it; equal values then get the increment added and submitted,
        // and a higher local value is submitted as is. For example, local 5 plus 2 makes 7 and
        // server 5 leads to submitting 7; local 5 plus 2 makes 7 and server 12 lifts local to 12,
        // then 14 is submitted.
        savedLeaderboardRating += scoreIncrement;
        if (mLeaderboardsClient != null) {
            mLeaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardID,
                    LeaderboardVariant.TIME_SPAN_ALL_TIME,
                    LeaderboardVariant.COLLECTION_PUBLIC).addOnSuccessListener(
                    this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> scoreAnnotatedData) {
                            if (scoreAnnotatedData != null) {
                                long serverRating;
                                LeaderboardScore leaderboardScore = scoreAnnotatedData.get();//leaderboardScore may be null here.
                                if (leaderboardScore != null) {
                                    serverRating = leaderboardScore.getRawScore();
                                } else {
                                    serverRating = 0;
                                }
                                if (savedLeaderboardRating < serverRating) {
                                    // The cast narrows the long raw score to the int field.
                                    savedLeaderboardRating = (int) serverRating;
                                }
                                if (savedLeaderboardRating == serverRating) {
                                    savedLeaderboardRating += scoreIncrement;
                                    if (mLeaderboardsClient != null) {
                                        mLeaderboardsClient.submitScore(leaderboardID, savedLeaderboardRating);
                                    }
                                } else if (savedLeaderboardRating > serverRating) {
                                    if (mLeaderboardsClient != null) {
                                        mLeaderboardsClient.submitScore(leaderboardID, savedLeaderboardRating);
                                    }
                                }
                            }
                        }
                    });
        }
    }
    
    /**
     * Creates a room that auto-matches exactly one opponent, with the screen kept on until
     * leaveRoom. It uses the client and callbacks that onQuickGameClicked checks first.
     */
    void startQuickGame() {
    // auto-match criteria to invite one random automatch opponent.
    Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);

    // build the room config:
    keepScreenOn();
    mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setOnMessageReceivedListener(mOnRealTimeMessageReceivedListener)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setAutoMatchCriteria(am)
                .build();

    // create room:
    mRealTimeMultiPlayerClient.create(mRoomConfig);
    }

    // Handle the result of the "Select players UI" we launched when the user clicked the
    // "Invite friends" button. We react by creating a room with those players.
    private void handleSelectPlayersResult(int response, Intent data) {
        // Only an OK result builds a room. The invitees come from the picker, and auto-match
        // criteria are added only when the picker requested auto-match players.
        if (response != Activity.RESULT_OK) {
            return;
        }
        // get the invitee list
        final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        
        // get auto-match criteria
        Bundle autoMatchCriteria = null;
        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0){
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
        }

        // create room
        keepScreenOn();
        mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .addPlayersToInvite(invitees)
                .setOnMessageReceivedListener(mOnRealTimeMessageReceivedListener)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setAutoMatchCriteria(autoMatchCriteria).build();
        if(mRealTimeMultiPlayerClient != null) {
            mRealTimeMultiPlayerClient.create(mRoomConfig);
        } else {
            Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show();
        }
    }

    // Handle the result of the invitation inbox UI, where the player can pick an invitation
    // to accept. We react by accepting the selected invitation, if any.
    private void handleInvitationInboxResult(int response, Intent data) {
        // Joins the invitation picked in the inbox if the result carries one; any other result is
        // ignored.
        if (response != Activity.RESULT_OK) {
            return;
        }
        Invitation invitation = null;
        Bundle extras = data.getExtras();
        
        if (extras != null) {
            invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
        }
        // accept invitation
        if ( invitation != null) {
            acceptInviteToRoom(invitation.getInvitationId());
        }
    }
    
    
    void leaveRoom() {
        // The keep-screen-on flag is cleared at once, but mRoomId and mRoomConfig are cleared only
        // when the leave task completes. With no room, nothing is sent.
        stopKeepingScreenOn();
        if (mRealTimeMultiPlayerClient != null) {
            if (mRoomId != null && mRoomConfig != null) {
                mRealTimeMultiPlayerClient.leave(mRoomConfig, mRoomId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                mRoomId = null;
                                mRoomConfig = null;
                            }
                        });
            }
        }
    }

    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stopKeepingScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Returns whether this device should be the server.
    private boolean isServer() {
        // whoever has the smallest participant ID is the server
        if(mParticipants == null) { return false; }
        // Participant ids are compared as strings, and this device is the server only if no id
        // sorts below mMyId; its own id compares as 0. With ids "p_1" and "p_2", the device
        // holding "p_1" is the server. With no list it returns false.
        for (Participant p : mParticipants) {
            String pid = p.getParticipantId();
            if (pid.compareTo(mMyId) < 0) {
                return false;
            }
        }
        return true;
    }

    // Game tells us we can start game.
    void startInternetGame() {
        // Hides every menu, sets INTERNET_GAME and restarts the renderer. The server plays as
        // player1; the other device plays as player2 with its look-at moved to 10, matching the
        // Bluetooth roles.
        hideBanner();
        setGameMode(INTERNET_GAME);
        menuInternetGameViewStub.setVisibility(View.GONE);
        mainScreenButtonsVisibility(View.GONE);
        menuGameTypesVisibility(View.GONE);
        queueEventToRenderer(new Runnable() {
            @Override
            public void run() {
                renderer.opponentSavedShipsPos = "";
                renderer.changeFrustum(11.0f);
                renderer.inMenu = false;
                renderer.reflectionStatus = 1; //Change reflection status
                renderer.restartGame();
                renderer.opponentStarted = false;
            }
        });
        if (isServer()) {
            queueEventToRenderer(new Runnable() {
                @Override
                public void run() {
                    renderer.currentPlayer = renderer.player1;
                }
            });
            Toast.makeText(this, R.string.toast_player1, Toast.LENGTH_LONG).show();
        } else {
            queueEventToRenderer(new Runnable() {
                @Override
                public void run() {
                    renderer.changeLookAt(10.0f);
                    renderer.currentPlayer = renderer.player2;
                }
            });
            Toast.makeText(this, R.string.toast_player2, Toast.LENGTH_LONG).show();
        }
    }

    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    void showWaitingRoom(Room room) {
        // Everyone has to join before the game starts (Integer.MAX_VALUE).
        if(mRealTimeMultiPlayerClient == null){
            Toast.makeText(this, R.string.toast_try_again_later, Toast.LENGTH_SHORT).show(); return;
        }
        // The result of the waiting room comes back under RC_WAITING_ROOM, where OK starts the
        // game.
        mRealTimeMultiPlayerClient.getWaitingRoomIntent(room, Integer.MAX_VALUE)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // show waiting room UI
                        try{startActivityForResult(intent, RC_WAITING_ROOM);}
                        catch (ActivityNotFoundException e){ Toast.makeText(MainActivity.this,
                                R.string.toast_try_again_later, Toast.LENGTH_SHORT).show(); }
                    }
                })
                .addOnFailureListener(createFailureListener("There was a problem getting the waiting room!"));
    }

    // Show error message about a game problem.
    void showGameError() {
        if(isFinishing()) { return; }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.game_problem))
                .setNeutralButton(android.R.string.ok, null).show();
    }

    // Updates the list of participants to match the current known set
    void updateRoom(Room room) {
        // A null room keeps the previous participant list.
        if (room != null) {
            mParticipants = room.getParticipants();
        }
    }

    private void handleException(Exception e, String details) {
        // Errors that are not ApiException get status 0 and show nothing. Known codes map to their
        // resource strings and others to the library's name for the code. The dialog also carries
        // the details text, the status and the exception.
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        String message;
        switch (status) {
            case 0:
                // No status code to report.
                message = null;
                break;
            case 8:
                message = getString(R.string.internal_error);
                break;
            case 26506:
                message = getString(R.string.network_error_operation_failed);
                break;
            case 26591:
                message = getString(R.string.match_error_inactive_match);
                break;
            case 26595:
                message = getString(R.string.match_error_already_rematched);
                break;
            case 26597:
                message = getString(R.string.match_error_locally_modified);
                break;
            case 26581:
                message = getString(R.string.status_multiplayer_error_not_trusted_tester);
                break;
            default:
                message = getString(R.string.unexpected_status,
                        GamesClientStatusCodes.getStatusCodeString(status));
                break;
        }
        if (message == null) {
            return;
        }

        String errorString = getString(R.string.status_exception_error, details, status, e);
        if(isFinishing()) { return; }
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(errorString + "\n" + message)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    public void startSignInIntent() {
        // The result is read in onActivityResult under RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void signInSilently() {
        // Runs on every onResume; success leads to onConnected and failure to onDisconnected.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onConnected(task.getResult());
                        } else {
                            onDisconnected();
                        }
                    }
                });
    }

    public void signOut() {
        // onDisconnected runs whatever the outcome, so all clients are cleared even when sign-out
        // fails.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            showSignInButton();
                        } else {
                            handleException(task.getException(), "SignOut failed!");
                        }
                        onDisconnected();
                    }
                });
    }

    public void onDisconnected() {
        // With the clients cleared, the achievement, leaderboard and multiplayer methods fall back
        // to the sign-in flow or do nothing.
        mRealTimeMultiPlayerClient = null;
        mInvitationsClient = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        showSignInButton();
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Creates the achievement and leaderboard clients on every call and syncs the rating once
        // per instance. For a new account it also creates the multiplayer clients and fetches the
        // player id. It then registers the invitation callback and accepts any invitation carried
        // in the activation hint.
        showSignOutButton();
        mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        if (!leaderboardIsUpdated) {
            leaderboardIsUpdated = true;
            updateLeaderboardRating(getString(R.string.leaderboard_sea_battle_leaders), 0);
        }
        if (mSignedInAccount != googleSignInAccount) {
            mSignedInAccount = googleSignInAccount;

            // update the clients
            mRealTimeMultiPlayerClient = Games.getRealTimeMultiplayerClient(this, googleSignInAccount);
            mInvitationsClient = Games.getInvitationsClient(this, googleSignInAccount);

            // get the playerId from the PlayersClient
            PlayersClient playersClient = Games.getPlayersClient(this, googleSignInAccount);
            playersClient.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            if (player != null) {
                                mPlayerId = player.getPlayerId();
                            }
                        }
                    })
                    .addOnFailureListener(createFailureListener("There was a problem getting the player id!"));
        }

        // register listener so we are notified if we receive an invitation to play
        // while we are in the game
        if (mInvitationsClient != null) {
            mInvitationsClient.registerInvitationCallback(mInvitationCallback);
        }

        // get the invitation from the connection hint
        GamesClient gamesClient = Games.getGamesClient(this, googleSignInAccount);
        gamesClient.getActivationHint()
                .addOnSuccessListener(new OnSuccessListener<Bundle>() {
                    @Override
                    public void onSuccess(Bundle hint) {
                        if (hint != null) {
                            Invitation invitation = hint.getParcelable(Multiplayer.EXTRA_INVITATION);
                            // The callbacks are created before accepting, because
                            // acceptInviteToRoom builds its RoomConfig from them.
                            createRealTimeListenerAndCallbacks();
                            if (invitation != null && invitation.getInvitationId() != null) {
                                // accept the invitation
                                acceptInviteToRoom(invitation.getInvitationId());
                            }
                        }
                    }
                })
                .addOnFailureListener(createFailureListener("There was a problem getting the activation hint!"));
    }

    void acceptInviteToRoom(String invitationId) {
        // accept the invitation
        mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setInvitationIdToAccept(invitationId)
                .setOnMessageReceivedListener(mOnRealTimeMessageReceivedListener)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback).build();
        
        keepScreenOn();
        mRealTimeMultiPlayerClient.join(mRoomConfig)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
    }

    /**
     * Wraps handleException so each asynchronous failure reports its own details text.
     */
    private OnFailureListener createFailureListener(final String string) {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handleException(e, string);
            }
        };
    }

    /**
     * Registered in onConnected and unregistered in onPause.
     */
    private InvitationCallback mInvitationCallback = new InvitationCallback() {
        // Called when we get an invitation to play a game. We react by showing that to the user.
        @Override
        public void onInvitationReceived(Invitation invitation) {
            // We got an invitation to play a game! So, store it in mIncomingInvitationId
            mIncomingInvitationId = invitation.getInvitationId();
            Toast.makeText(MainActivity.this, invitation.getInviter().getDisplayName()+" "+getString(R.string.is_inviting_you),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onInvitationRemoved(String invitationId) {
            if (mIncomingInvitationId != null && mIncomingInvitationId.equals(invitationId)) {
                mIncomingInvitationId = null;
            }
        }
    };

    private void createRealTimeListenerAndCallbacks() {
        // Each callback object is created at most once and reused for every later room. RoomConfig
        // builders read them from these fields, so this has to run before a room is created,
        // joined or quick-started.
        if (mRoomUpdateCallback == null) {
            //Real-time room update listener and callbacks.
            // These callbacks are all called on the main thread
            mRoomUpdateCallback = new RoomUpdateCallback() {
                @Override
                public void onRoomCreated(int statusCode, Room room) {
                    // On success the waiting room opens; onJoinedRoom does the same for accepted
                    // invitations.
                    if (statusCode != GamesCallbackStatusCodes.OK) {
                        showGameError();
                        return;
                    }
                    
                    // get room ID, start game!
                    if (room != null) {
                        mRoomId = room.getRoomId();
                        showWaitingRoom(room);
                    }

                }

                @Override
                public void onJoinedRoom(int statusCode, Room room) {
                    if (statusCode != GamesCallbackStatusCodes.OK) {
                        showGameError();
                        return;
                    }
                    mRoomId = room.getRoomId();
                    showWaitingRoom(room);
                }

                @Override
                public void onLeftRoom(int i, String s) {
                }

                @Override
                public void onRoomConnected(int statusCode, Room room) {
                    if (statusCode != GamesCallbackStatusCodes.OK) {
                        showGameError();
                        return;
                    }
                    updateRoom(room);
                }
            };
        }
        if (mOnRealTimeMessageReceivedListener == null) {
            mOnRealTimeMessageReceivedListener = new OnRealTimeMessageReceivedListener() {
                @Override
                public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
                    // Messages are told apart by byte length: 2 for a hit point, 3 for "Cam" and
                    // 26 for ship positions, matching what broadcastData sends.
                    byte[] messageBytes = realTimeMessage.getMessageData();
                    final String messageData = new String(messageBytes, 0, messageBytes.length);
                    if (messageBytes.length == 2) {//Hit coords are always 2 symbols long.
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.readOpponentsHitPoint(messageData);
                            }
                        });
                    }
                    if (messageBytes.length == 3) {//'Cam' message.
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.changeCamPos = true;
                                renderer.startTime = SystemClock.uptimeMillis();
                                renderer.whoseTurn = renderer.currentPlayer;
                            }
                        });
                    } else if (messageBytes.length == 26) {
                        queueEventToRenderer(new Runnable() {
                            @Override
                            public void run() {
                                renderer.readOpponentsShipsPos(messageData);
                                // This runs on the GL thread, so the your-turn toast is posted to
                                // mHandler for the UI thread. It appears only for player1 once the
                                // game has started.
                                if (renderer.gameStarted) {
                                    if (renderer.currentPlayer == renderer.player1) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, R.string.toast_your_turn, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            };
        }
        if (mRoomStatusUpdateCallback == null) {
            mRoomStatusUpdateCallback = new RoomStatusUpdateCallback() {
                @Override
                public void onRoomConnecting(Room room) {
                    updateRoom(room);
                }

                @Override
                public void onRoomAutoMatching(Room room) {
                    updateRoom(room);
                }

                @Override
                public void onPeerInvitedToRoom(Room room,
                                                List<String> list) {
                    updateRoom(room);
                }

                @Override
                public void onPeerDeclined(Room room, List<String> list) {
                    updateRoom(room);
                }

                @Override
                public void onPeerJoined(Room room, List<String> list) {
                    updateRoom(room);
                }

                @Override
                public void onPeerLeft(Room room, List<String> list) {
                    // A departing peer ends the game: the mode is cleared, an in-game screen is
                    // left through onBackPressed, and Resume is hidden.
                    updateRoom(room);
                    setGameMode(0);
                    if (!guiTouchEvents.isVisible() && !inSettings) {
                        onBackPressed();
                    }
                    bResume.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.toast_participant_left_game, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectedToRoom(Room room) {
                    //Obtain list of participants. They may not all be connected by this point.
                    mParticipants = room.getParticipants();
                    // mMyId is looked up from mPlayerId, which onConnected fetches asynchronously.
                    mMyId = room.getParticipantId(mPlayerId);

                    if (mRoomId == null){
                        mRoomId = room.getRoomId();
                    }
                }

                @Override
                public void onDisconnectedFromRoom(Room room) {
                    // Clearing room state here means a later leaveRoom sends nothing for this
                    // room.
                    mRoomId = null;
                    mRoomConfig = null;
                    showGameError();
                }

                @Override
                public void onPeersConnected(Room room, List<String> list) {
                    updateRoom(room);
                }

                @Override
                public void onPeersDisconnected(Room room, List<String> list) {
                    updateRoom(room);
                }

                @Override
                public void onP2PConnected(String s) {
                    //Participant peer to peer connected.
                }

                @Override
                public void onP2PDisconnected(String s) {
                }
            };
        }
    }

    /**
     * Packs the current settings into seven bytes for the fragment: sound, auto turn, vibration,
     * classic theme, space theme available, difficulty and sign-in button shown, with 1 for true
     * in the flag bytes. The fragment is added only while fragSettings is null, and onBackPressed
     * removes it and resets the field.
     */
    private void showSettings() {

        byte[] settings = new byte[7];
        settings[0] = 0;
        if (sound) { settings[0] = 1; }

        settings[1] = 0;
        if (autoTurn) { settings[1] = 1; }

        settings[2] = 0;
        if (vibration) { settings[2] = 1; }

        settings[3] = 0;
        if (classicTheme) { settings[3] = 1; }

        settings[4] = 0;
        if (spaceThemeUnlocked || mNoAds) { settings[4] = 1; }

        settings[5] = (byte)difficulty;

        settings[6] = 0;
        if (signInButtonVisible) { settings[6] = 1; }
        try{
            if (fragSettings == null) {
                fragSettings = SettingsFragment.newInstance(myTypeFace, settings);
                if (fragSettings != null) {//If null, ignore the commit process.
                    if (!fragSettings.isAdded()) {
                        fTrans = getFragmentManager().beginTransaction();
                        fTrans.add(R.id.layoutMain, fragSettings);
                        fTrans.commit();
                    }
                }
            }
        } catch (IllegalStateException e) { Crashlytics.logException(e); }

    }
    
    /**
     * Runs the runnable on the GL thread, so renderer state is set on the thread that draws.
     */
    private void queueEventToRenderer(Runnable runnable) {//for mGLSurfaceView.queueEvent method
        mGLSurfaceView.queueEvent(runnable);
    }

    private void onSettingsClicked() {
        // Rendering switches to on-demand while settings are open, and one requestRender draws a
        // frame with the main-screen buttons hidden; onBackPressed switches back.
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mainScreenButtonsVisibility(View.GONE);
        showSettings();
        inSettings = true;
        mGLSurfaceView.requestRender();
    }

    @Override
    public void onFragmentInteraction(Integer id, final boolean isChecked) {
        // The fragment calls this with a view id and the checked state. Each setting updates the
        // field here and, where the renderer holds a copy, that copy on the GL thread. Changes are
        // saved when onBackPressed calls saveSettings.
        switch (id) {
            case R.id.checkBox1:
                sound = isChecked;
                if (sound){
                    // Turning sound on reloads the pool at once; turning it off releases it.
                    gameSounds.initSounds(myContext, classicTheme, true);
                } else {
                    gameSounds.releaseSoundPool();
                }
                break;
            case R.id.checkBoxAutoTurn:
                autoTurn = isChecked;
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.autoTurn = isChecked;
                    }
                });
                break;
            case R.id.checkBoxVibration:
                vibration = isChecked;
                break;
            case R.id.radio0:
                difficulty = 0;
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.difficulty = 0;
                    }
                });
                break;
            case R.id.radio1:
                difficulty = 1;
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.difficulty = 1;
                    }
                });
                break;
            case R.id.radio2:
                difficulty = 2;
                queueEventToRenderer(new Runnable() {
                    @Override
                    public void run() {
                        renderer.difficulty = 2;
                    }
                });
                break;
            case R.id.radioClassic:
                if (!classicTheme) {
                    pBar.setVisibility(View.VISIBLE);
                    setTheme(true);
                }
                break;
            case R.id.radioSpace:
                // Checks the renderer's copy, which setTheme updates on its worker thread.
                if (renderer.classicTheme) {
                    setTheme(false);
                    pBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_unlock_theme:
                if (classicTheme) {
                    loadRewardedVideoAd();//If it is already loaded, this does nothing.
                }
                rewardedVideoDialogShow();
                break;
            case R.id.sign_in_button://SignIn button on SettingsFragment.
                startSignInIntent();
                break;
            case R.id.sign_out_button://SignOut button on SettingsFragment.
                signOut();
                break;
        }
    }

}
