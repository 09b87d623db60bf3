/*
 * Runs the menus, splash screens, link menu, info panels, loading screens and in-game level as one
 * screen, picked by an integer state id from the caller. Each frame the caller calls update, which
 * returns a code for the next screen, and then paintScreen or paintMenu. State changes go through
 * changeScreen, keys through handleEvent, and menu commands through setSkipNext and
 * checkCondition. Loading is split into counted steps: a get*LoadCount call must come before the
 * matching load*Step calls, because group 5 keeps its base count in sliderBase. Static flags such
 * as challengeMode, the bonus unlocks and audioMuted are written to the "dcchallengedata" and
 * "dcchallengesettings" records and read back in the constructor in the same order. Six sprites
 * bounce behind the menus in 20.12 fixed point.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shares several static flags across instances: the mode, the bonus unlocks, mute, interrupted,
 * the language flags and the ball size.
 */
public final class DcChallengeScreen
{
	// ==================== Fields ====================

	private DCChallenge dCChallenge;

	/**
	 * Built in the constructor; in state 33 it is updated, painted and fed keys, and it is loaded
	 * step by step through group 2 or state 33.
	 */
	private GolfGame level;

	/**
	 * Built at group 4 step 0 and released by unloadGroup(4); state 23 advances it until it
	 * finishes or OK is pressed.
	 */
	private AnimationPlayer pointer;

	/**
	 * Its frame count is the least step count that every loading group or state reports, and
	 * paintLoading picks one of its frames from the progress.
	 */
	private AnimationPlayer loadingAnimation;

	/**
	 * Frames 0 to 7 are the border pieces that drawBorder uses.
	 */
	private AnimationPlayer bar;

	private AnimationPlayer[] leftArrows;

	private AnimationPlayer[] rightArrows;

	/**
	 * Built at group 4 step 1; state 24 plays it.
	 */
	private AnimationPlayer splash;

	/**
	 * Set by OK in states 23 and 24, where it makes update return -2.
	 */
	private boolean skipRequested;

	/**
	 * The menu given to the last changeScreen; setSkipNext steps 18, 25, 27 and 49 and handleEvent
	 * state 6 read its values and selection.
	 */
	private PageView currentMenu;

	/**
	 * Holds newState from the last changeScreen. paintMenu checks it, not its own state argument,
	 * to decide whether the balls are drawn.
	 */
	private int currentState;

	/**
	 * Stored in the data record right after the achievement flags; condition 72 holds only while
	 * this is false.
	 */
	private static boolean audioMuted;

	/**
	 * While true, group 2 loading neither counts nor loads level steps.
	 */
	private boolean levelHidden;

	/**
	 * Cleared on entering state 33 and set by setSkipNext steps 8 and 32. While it is false, state
	 * 33 reports the level's own load step count.
	 */
	private boolean levelReady;

	/**
	 * Set by resume() and consumed by the next update; while set, state 33 is not painted.
	 */
	private boolean resumePending;

	/**
	 * -1 means no loop is known to be playing. Sound methods compare new ids with this so an
	 * unchanged loop is not restarted.
	 */
	private int currentSoundId = -1;

	/**
	 * True when the link menu ended because a link opened (result 1). While true, sound changes on
	 * entering or leaving state 26 are skipped.
	 */
	private boolean linkOpened;

	/**
	 * Kept in the settings record; in touch mode it picks whether main-menu item 1 or item 6 is
	 * shown.
	 */
	private boolean optionalSeen;

	/**
	 * Set by setSkipNext step 2 and cleared by steps 3 and 24. It picks LevelState over GameScreen
	 * for play, saving, loading and unloading.
	 */
	private static boolean challengeMode;

	/**
	 * Kept in the data record. A reset that includes resetMod sets it true, and lockChallengeBonus
	 * clears it.
	 */
	private static boolean challengeBonusUnlocked;

	/**
	 * Kept in the data record. A reset that includes resetGame sets it true, and lockBonus clears
	 * it.
	 */
	private static boolean bonusUnlocked;

	/**
	 * Kept in the data record. It turns true once the level reports practice mode with result 12,
	 * 13 or 14, and only turns false when both reset flags are set.
	 */
	private boolean practiceMode;

	/**
	 * Blocks group 2 level loading. State 37 result 8, state 38 result 0x20 and step 43 clear it.
	 */
	private static boolean interrupted;

	/**
	 * The oldState from the last changeScreen; getState returns this, and conditions 54, 55, 60
	 * and 61 test it.
	 */
	private int previousState;

	/**
	 * A snapshot of currentState taken by recordState; condition 55 applies ball power only when
	 * the snapshot is 33.
	 */
	private int recordedState;

	/**
	 * Set when GameScreen.update returns 10 and cleared on entering state 38. While true, state 38
	 * loads 133 GameScreen steps.
	 */
	private boolean levelSelectOpen;

	private AnimationPlayer footer;

	/**
	 * -1 until a language is known, which makes condition 47 true. It is kept in the settings
	 * record.
	 */
	private int languageIndex = -1;

	// Game actions that toggle the cheats when entered in order on the main menu
	private static final int[] CHEAT_CODE = {52, 55, 50, 54, 51, 54, 50, 55, 56, 51, 55};

	/**
	 * While true, saveData writes nothing.
	 */
	private boolean cheatsEnabled;

	/**
	 * A ring buffer of the last CHEAT_CODE.length game actions, made on the first main-menu key.
	 */
	private int[] cheatInput;

	/**
	 * Counts every key ever entered; taken modulo the code length, it is the next slot to write in
	 * cheatInput.
	 */
	private int cheatKeyCount;

	/**
	 * The notice shown when cheats turn on. paintMenu draws it in state 0, and update disposes of
	 * it when cheatTimer runs out.
	 */
	private PageView cheatPanel;

	private int cheatTimer;

	/**
	 * True when optional item 5 exists; main-menu items 1 and 6 show only in this mode.
	 */
	private boolean touchMode;

	/**
	 * Starts true when the info panel style is 4, and is reset from each info panel result.
	 * getItemText then uses text 19 for the first type-2 item.
	 */
	private boolean compactLayout = false;

	private InfoPanel infoPanel;

	/**
	 * While false, update asks MainApp for a redraw every frame.
	 */
	private boolean inGame;

	/**
	 * Info panel option 2. Condition 48 returns it, and group 3 step 0 activates the panel only
	 * when it is set.
	 */
	private boolean safeSlideMode;

	/**
	 * Set by requestSkip; the next update only re-enables SoundPlayer and returns 0.
	 */
	private boolean skipNextUpdate;

	/**
	 * The small monospace system font set on menus by applyOption; it stays null if building it
	 * throws.
	 */
	private Font2 smallFont;

	private Font2 titleFont;

	private Font2 menuFont;

	private Font2 textFont;

	private Font2 highlightFont;

	private Font2 defaultFont;

	private AnimationPlayer background;

	/**
	 * Guards the one-time load of highlightFont in group 0; unloadGroup(0) clears it.
	 */
	private boolean highlightLoaded;

	/**
	 * When not -1, entering state 0 selects this item once and then resets it to -1.
	 */
	private int pendingDefaultItem = -1;

	/**
	 * Makes the next update call updateSoundState for the state it is given.
	 */
	private boolean soundRefreshPending;

	/**
	 * Set by condition 69 and consumed by condition 71, so 71 is true once for each restart
	 * request.
	 */
	private boolean restartShown;

	/**
	 * While true, group 0 adds 11 load steps and calls Navigator.init each step. A language change
	 * sets it again and hideIntro clears it.
	 */
	private static boolean showIntro = true;

	/**
	 * The group 5 step count before the mode-specific part, kept by getGroupLoadCount(5) and
	 * passed to each group 5 init step.
	 */
	private static int sliderBase;

	/**
	 * applyLanguage sets these three from the name of the selected language row.
	 */
	private static boolean french;

	private static boolean italian;

	private static boolean german;

	/**
	 * This and gameReset stay set once saveProgress resets their part, until the clear methods
	 * reset them. While both are set, practice mode is switched off.
	 */
	private boolean challengeReset;

	private boolean gameReset;

	/**
	 * Controls whether item 4 of menu 13 is shown; it is set when state 38 returns 0x20.
	 */
	private boolean restartAllowed;

	private int loadingFrame = 0;

	/**
	 * Four score digits, most significant first; setScoreDigits fills them.
	 */
	private static int[] scoreDigits = new int[4];

	/**
	 * Six money digits, most significant first; setMoneyDigits fills them.
	 */
	private static int[] moneyDigits = new int[6];

	private static final Random random = new Random();

	private String[] textLines = new String[10];

	private int[] textWidths = new int[10];

	private static int ballSize;

	/**
	 * The constructor's init calls set up exactly six balls, so changing this means changing them
	 * too.
	 */
	private static int ballCount = 6;

	private TrafficCar[] balls;

	// Positions and speeds below are 20.12 fixed point
	private int screenWidthFixed = Display.getWidth() << 12;

	private int screenHeightFixed = Display.getHeight() << 12;

	/**
	 * One thousandth of the screen width. For a 240-pixel screen: 983040 / 1000 = 983, so about
	 * 0.24 pixels per 33 ms step.
	 */
	private int ballSpeedUnit = screenWidthFixed / 1000;

	/**
	 * On that 240-pixel screen, minBallSpeed is 2949, about 0.72 pixels per step, and maxBallSpeed
	 * is 9830, about 2.4 pixels.
	 */
	private int minBallSpeed = 3 * ballSpeedUnit;

	private int maxBallSpeed = 10 * ballSpeedUnit;

	/**
	 * Milliseconds not yet used for ball movement; setSkipNext steps 20, 23 and 31 zero it.
	 */
	private int pendingMove = 0;

	// ==================== Accessors ====================

	public final GolfGame getLevel()
	{
		return this.level;
	}

	public final AnimationPlayer getBar()
	{
		return this.bar;
	}

	public final void drawBorder(Graphics g, int x, int y, int width, int height)
	{
		// Draws the top, bottom, left and right edges one pixel at a time with frames 1, 5, 7 and
		// 3. The bottom and right edges sit at y + height and x + width. The corner frames come
		// last so they cover the ends of the edges.
		this.bar.restart(1);
		for (int i = 0; i < width; i++)
		{
			this.bar.paintAt(g, x + i, y);
		}

		this.bar.restart(5);
		for (int i = 0; i < width; i++)
		{
			this.bar.paintAt(g, x + i, y + height);
		}

		this.bar.restart(7);
		for (int i = 0; i < height; i++)
		{
			this.bar.paintAt(g, x, y + i);
		}

		this.bar.restart(3);
		for (int i = 0; i < height; i++)
		{
			this.bar.paintAt(g, x + width, y + i);
		}

		this.bar.restart(0);
		this.bar.paintAt(g, x, y);

		this.bar.restart(2);
		this.bar.paintAt(g, x + width, y);

		this.bar.restart(6);
		this.bar.paintAt(g, x, y + height);

		this.bar.restart(4);
		this.bar.paintAt(g, x + width, y + height);
	}

	public static boolean isMuted()
	{
		return audioMuted;
	}

	public static void setMuted(boolean b)
	{
		audioMuted = b;
	}

	public final void hideLevel(boolean b)
	{
		// Sets levelHidden, which keeps group 2 from loading the level until something clears it.
		this.levelHidden = true;
	}

	public static boolean isChallengeMode()
	{
		return challengeMode;
	}

	public static boolean isBonusUnlocked()
	{
		return bonusUnlocked;
	}

	private void setPracticeMode(boolean practice, boolean save)
	{
		// When save is true, the new value is written at once through saveData.
		this.practiceMode = practice;
		if (save)
		{
			this.saveData();
		}
	}

	public static void setInterrupted(boolean b)
	{
		interrupted = b;
	}

	public final int getState()
	{
		// Returns the state that the last changeScreen left, not the current one.
		return this.previousState;
	}

	public final void recordState()
	{
		this.recordedState = this.currentState;
	}

	public final Font2 getDefaultFont()
	{
		return this.defaultFont;
	}

	// ==================== Constructor ====================

	public DcChallengeScreen(DCChallenge dCChallenge, Font2 titleFont, Font2 menuFont, Font2 textFont, Font2 defaultFont)
	{
		this.dCChallenge = dCChallenge;
		this.level = new GolfGame();
		// The level uses a static screen size, which is set before fonts or steps reach it.
		GolfGame.setScreenSize(Display.getWidth(), Display.getHeight());
		this.defaultFont = defaultFont;
		this.titleFont = titleFont;
		this.menuFont = menuFont;
		this.textFont = textFont;
		this.level.setFonts(this.titleFont, this.menuFont, this.textFont);
		this.background = Resources.getInstance().getAnimation(196882);
		this.footer = Resources.getInstance().getAnimation(196886);

		// Reads platform options once; compactLayout can change later from info panel results.
		this.touchMode = (Display.getOptionalItem(5) != null);
		this.infoPanel = Display.getInfoPanel();
		this.compactLayout = (this.infoPanel.getStyle() == 4);
		this.safeSlideMode = this.infoPanel.isEnabled(2);

		try
		{
			// If the font cannot be built, smallFont stays null.
			this.smallFont = new Font2(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException _ex)
		{
		}

		this.balls = new TrafficCar[ballCount];

		for (int i = 0; i < ballCount; i++)
		{
			this.balls[i] = new TrafficCar();
			this.balls[i].animation = new AnimationPlayer(262265);
		}

		// Six fixed starting setups, one per ball; their count must match ballCount.
		this.balls[0].init(30, 200, 1);
		this.balls[1].init(30, 100, 3);
		this.balls[2].init(50, 100, 2);
		this.balls[3].init(60, 200, 1);
		this.balls[4].init(150, 50, 3);
		this.balls[5].init(200, 200, 2);
		// This is the sprite's hot spot X in 20.12 fixed point, used as a collision diameter. Walls
		// stop sprite centres half of it from each edge, and two sprites touch when their centres
		// are closer than it.
		ballSize = this.balls[0].animation.getAnchorX() << 12;

		this.leftArrows = new AnimationPlayer[2];
		this.rightArrows = new AnimationPlayer[2];
		this.leftArrows[0] = Resources.getInstance().getAnimation(196689);
		this.leftArrows[1] = Resources.getInstance().getAnimation(196691);
		this.rightArrows[0] = Resources.getInstance().getAnimation(196692);
		this.rightArrows[1] = Resources.getInstance().getAnimation(196694);

		this.clearTextLines();

		// Border and loading animations start at frame 0; drawBorder and paintLoading then jump to
		// the frames they need.
		this.bar = new AnimationPlayer(262331);
		this.bar.seekTo(0);

		this.loadingAnimation = new AnimationPlayer(262329);
		this.loadingAnimation.seekTo(0);

		// Reads in the same order saveData and saveProgress write: achievement flags, mute,
		// ResetState, GameScreen, LevelState, then practice mode and the two bonus flags. If any
		// read throws, the rest keep their defaults.
		StateStream rs = Display.openRecord("dcchallengedata");
		if (rs != null)
		{
			try
			{
				StateStream upgrades = AchievementScreen.readFlags(rs);
				audioMuted = upgrades.readBoolean();

				StateStream game = GameScreen.load(ResetState.captureAndApply(upgrades));
				LevelState.loadState(game);
				this.practiceMode = game.readBoolean();
				challengeBonusUnlocked = game.readBoolean();
				bonusUnlocked = game.readBoolean();
			}
			catch (Exception _ex)
			{
			}
		}
		else
		{
			// With no data record, a full reset is written. As part of that, both bonus flags
			// become true.
			this.saveProgress(true, true);
		}

		// Picks a first language: the platform's index when optional item 7 exists, 0 when only
		// one language exists, and otherwise -1 so the language menu condition holds.
		if (Display.getOptionalItem(7) != null)
		{
			this.languageIndex = Display.getLanguageIndex();
		}
		else if (Display.getLanguages().length == 1)
		{
			this.languageIndex = 0;
		}

		// The settings record holds the language index, then one sound value used for both mode
		// and level, then optionalSeen. A stored index out of range falls back to 0.
		StateStream settings = Display.openRecord("dcchallengesettings");
		if (settings != null)
		{
			try
			{
				this.languageIndex = settings.readInt();
				if (this.languageIndex < 0 || this.languageIndex >= Display.getLanguages().length)
				{
					this.languageIndex = 0;
				}
				this.dCChallenge.setLanguage(this.languageIndex);
				this.applyLanguage();
				int sound = settings.readInt();
				Display.setSoundMode(sound);
				Display.setSoundLevel(sound);
				this.optionalSeen = settings.readBoolean();
			}
			catch (Exception _ex)
			{
			}
		}

		// The level receives the practice mode only after the data record has been read.
		this.level.setPracticeMode(this.practiceMode);
		this.currentSoundId = -1;
	}

	// ==================== Input / Command ====================

	public final void resume()
	{
		// Forgetting the sound id makes the next sound check play a loop again, even the same one.
		this.resumePending = true;
		this.currentSoundId = -1;
	}

	public final int update(int state, int deltaTime)
	{
		// The return value is -1 to stay put. States 23 and 24 and most info panel states return
		// -2, while the link menu and state 39 return -3. Other values are codes passed up from
		// the sub-screens or chosen for the in-game state.
		if (!this.inGame)
		{
			MainApp.redraw = true;
		}
		if (this.skipNextUpdate)
		{
			this.skipNextUpdate = false;
			SoundPlayer.enabled = true;
			return 0;
		}
		// The first update after resume decides things. In-game (33) outside aiming, it stops sound
		// and returns 11 with a restart requested. Any other state has its sound refreshed on this
		// same call.
		if (this.resumePending)
		{
			this.resumePending = false;
			if (state == 33)
			{
				if (!this.level.isMenuState())
				{
					SoundPlayer.hide();
					this.levelHidden = true;
					this.recordState();
					this.level.hideView();
					this.level.setRestartRequested(true);
					return 11;
				}
				this.refreshSoundState();
			}
			else
			{
				// Other states delay their sound refresh to the check just below, on this same
				// call.
				this.soundRefreshPending = true;
			}
		}
		if (this.soundRefreshPending)
		{
			this.updateSoundState(state);
			this.soundRefreshPending = false;
		}
		SoundPlayer.update(deltaTime);
		switch (state)
		{
			case 0:
			case 1:
			case 3:
			case 8:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			{
				// These are the ten menu states behind which the balls move; paintMenu draws the
				// balls for the same set.
				this.updateBalls(deltaTime);
				break;
			}
			case 23:
			{
				// Once the pointer animation finishes or OK is pressed, the skip flag is cleared
				// and -2 is returned.
				if (!this.skipRequested && !this.pointer.isFinished())
				{
					this.pointer.advance(deltaTime);
					break;
				}
				this.skipRequested = false;
				return -2;
			}
			case 24:
			{
				if (this.skipRequested)
				{
					return -2;
				}
				if (this.splash.isFinished())
				{
					return -2;
				}
				this.splash.advance(deltaTime);
				break;
			}
			case 25:
			{
				return AchievementScreen.update(deltaTime);
			}
			case 26:
			case 29:
			case 35:
			{
				MainApp.redraw = true;
				int result = 0;
				// The running total drives the side arrow offset in paintScreen.
				LinkMenu.scrollAccumulator += deltaTime;
				// With no links the menu ends at once with result 2.
				if (LinkMenu.links.length == 0)
				{
					result = 2;
				}
				else
				{
					PageView item = null;
					// selected 0 or above names a link item, -1 the back page and -2 the "nolink"
					// page.
					if (LinkMenu.selected >= 0)
					{
						item = LinkMenu.linkItems[LinkMenu.selected];
					}
					else if (LinkMenu.selected == -1)
					{
						item = LinkMenu.backItem;
					}
					else if (LinkMenu.selected == -2)
					{
						item = LinkMenu.nolinkItem;
					}
					// A new selection is only activated here, and its action is polled on later
					// frames. So moving the selection restarts the item and sets pendingLink to
					// the new index.
					if (LinkMenu.activeItem != null && LinkMenu.activeItem == item)
					{
						int[] target = LinkMenu.activeItem.getAction(deltaTime);
						if (target != null)
						{
							// A negative pendingLink means a page is shown. The "nolink" page (-2)
							// returns to lastLink, and the back page (-1) ends the menu with
							// result 2.
							if (LinkMenu.pendingLink < 0)
							{
								if (LinkMenu.pendingLink == -2)
								{
									LinkMenu.selected = LinkMenu.lastLink;
								}
								else
								{
									result = 2;
								}
							}
							else if (target[1] == LinkMenu.expectedLink)
							{
								LinkMenu.currentLink = LinkMenu.links[LinkMenu.pendingLink];
								if (LinkMenu.currentLink.equals("nolink"))
								{
									LinkMenu.lastLink = LinkMenu.pendingLink;
									LinkMenu.selected = -2;
								}
								else
								{
									boolean loaded = MainApp.openLink(LinkMenu.currentLink);
									if (loaded)
									{
										result = 1;
									}
									else
									{
										LinkMenu.selected = -1;
									}
								}
							}
							else
							{
								result = 2;
							}
						}
					}
					else
					{
						LinkMenu.pendingLink = LinkMenu.selected;
						LinkMenu.activeItem = item;
						item.activate();
					}
					// On exit the shared link menu state is reset and its items dropped, so the
					// next visit builds them again.
					if (result != 0)
					{
						LinkMenu.pendingLink = 0;
						LinkMenu.selected = 0;
						Display.clearOutput();
						LinkMenu.activeItem = null;
						LinkMenu.linkItems = null;
						LinkMenu.backItem = null;
						LinkMenu.nolinkItem = null;
						LinkMenu.leftIcon = null;
						LinkMenu.rightIcon = null;
					}
				}
				if (result != 0)
				{
					// Remembers whether a link opened, so the following transitions leave the
					// sound alone.
					this.linkOpened = (result == 1);
					return -3;
				}
				break;
			}
			case 27:
			case 28:
			case 34:
			case 36:
			case 39:
			{
				int result = this.infoPanel.update(deltaTime);
				if (result != 0)
				{
					// Any non-zero result ends the panel, and result 4 switches to the compact
					// layout.
					this.compactLayout = result == 4;
					if (state == 39)
					{
						return -3;
					}
					return -2;
				}
				break;
			}
			case 32:
			{
				return GameScreen2.update(deltaTime);
			}
			case 33:
			{
				int result = this.level.update(deltaTime);
				// Practice mode is latched and saved before the result is handled.
				if ((result == 12 || result == 13 || result == 14) && !this.practiceMode && this.level.isPracticeMode())
				{
					this.setPracticeMode(true, true);
				}
				// Result 12 in challenge mode: at the end of the deck it shuffles, possibly picks
				// an achievement command, saves and returns 15. Otherwise it advances the cursor
				// and returns 13. Outside challenge mode, the last move saves and returns 15, and
				// any other move advances the turn.
				if (result == 12)
				{
					int next = 13;
					if (challengeMode)
					{
						if (LevelState.isAtEnd())
						{
							LevelState.shuffleDeck();
							if (LevelState.hasMoved())
							{
								AchievementScreen.selectCommand(LevelState.getMode());
							}
							this.saveData();
							next = 15;
						}
						else
						{
							LevelState.advanceCursor();
						}
					}
					else if (GameScreen.isLastMove())
					{
						this.saveData();
						next = 15;
					}
					else
					{
						GameScreen.advanceTurn();
					}
					return next;
				}
				// Result 13 starts the next deal or level and returns 14. Result 14 maps to 16 and
				// 21 maps to 11; every other result stays at -1.
				if (result == 13)
				{
					if (challengeMode)
					{
						LevelState.startDeal();
					}
					else
					{
						GameScreen.beginLevel();
					}
					return 14;
				}
				else if (result == 14)
				{
					return 16;
				}
				else if (result == 21)
				{
					return 11;
				}
				return -1;
			}
			case 37:
			{
				int result = LevelState.update(deltaTime);
				// Result 8 clears the hide, interrupt and restart flags so the level can load
				// again. Result 10 shuffles the deck. Both are passed back unchanged.
				if (result == 8)
				{
					this.levelHidden = false;
					interrupted = false;
					this.level.setRestartRequested(false);
				}
				else if (result == 10)
				{
					LevelState.shuffleDeck();
					if (LevelState.hasMoved())
					{
						AchievementScreen.selectCommand(LevelState.getMode());
					}
				}
				return result;
			}
			case 38:
			{
				int result = GameScreen.update(deltaTime);
				// 0x20 resets like state 37's result 8 and also allows the restart item. Result 10
				// makes the next entry into state 38 load the level list.
				if (result == 0x20)
				{
					this.levelHidden = false;
					interrupted = false;
					this.level.setRestartRequested(false);
					this.restartAllowed = true;
				}
				else if (result == 10)
				{
					this.levelSelectOpen = true;
				}
				return result;
			}
			case 40:
			{
				return Navigator.update(deltaTime);
			}
			case 41:
			case 44:
			case 45:
			case 46:
			{
				return Navigator.update(deltaTime);
			}
			case 42:
			case 43:
			{
				// The balls keep moving behind the Navigator screens 42 and 43, which paintScreen
				// also draws with balls.
				this.updateBalls(deltaTime);
				return Navigator.update(deltaTime);
			}
			default:
				break;
		}
		// Only states that break out of the switch reach this countdown; states that return early
		// leave the timer untouched.
		if (this.cheatTimer > 0)
		{
			this.cheatTimer -= deltaTime;
			if (this.cheatTimer <= 0)
			{
				if (this.cheatPanel != null)
				{
					this.cheatPanel.dispose();
					this.cheatPanel = null;
				}
			}
		}
		return -1;
	}

	// ==================== Rendering ====================

	public final void paintScreen(int state, Graphics g)
	{
		Renderer canvas = Display.getRenderer();

		// Every draw below goes through the renderer attached to this Graphics.
		canvas.attach(g);

		switch (state)
		{
			case 23:
			{
				canvas.setColor(0xFFFFFF);
				canvas.fillRect(0, 0, Display.getWidth(), Display.getHeight());
				// The pointer and splash are centred on the screen.
				this.pointer.paint(Display.getWidth() >> 1, Display.getHeight() >> 1);
				break;
			}
			case 24:
			{
				Renderer dbuffer = Display.getRenderer();
				dbuffer.setColor(0xFF084888);
				dbuffer.fillRect(0, 0, Display.getWidth(), Display.getHeight());
				this.splash.paint(Display.getWidth() >> 1, Display.getHeight() >> 1);
				break;
			}
			case 25:
			{
				AchievementScreen.render(g);
				break;
			}
			case 26:
			case 29:
			case 35:
			{
				this.paintBackground(g);
				this.paintLogo(g);
				// A negative pendingLink draws the back page or the "nolink" page whole.
				if (LinkMenu.pendingLink < 0)
				{
					if (LinkMenu.pendingLink == -1)
					{
						LinkMenu.backItem.paint(g, 0, 0);
					}
					if (LinkMenu.pendingLink == -2)
					{
						LinkMenu.nolinkItem.paint(g, 0, 0);
					}
				}
				else if (LinkMenu.activeItem != null)
				{
					int offset = 0;
					// With more than one link, the item shifts right by the arrow icon width plus
					// 5 pixels.
					if (LinkMenu.depth > 1)
					{
						offset = LinkMenu.rightIcon.getWidth() + 5;
					}
					LinkMenu.activeItem.paint(g, offset, 0);
					if (LinkMenu.pendingLink > -1 && LinkMenu.depth > 1)
					{
						// dx cycles 0 to 4 once every 600 ms. With scrollAccumulator 1450, 1450 /
						// 120 = 12 and 12 % 5 = 2, so the left arrow is drawn at x = 3 and the
						// right at width - 3.
						int dx = LinkMenu.scrollAccumulator / 120 % 5;
						g.drawImage(LinkMenu.leftIcon, 5 - dx, Display.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
						g.drawImage(LinkMenu.rightIcon, Display.getWidth() - 5 + dx, Display.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
					}
				}
				break;
			}
			case 27:
			case 28:
			case 34:
			case 36:
			case 39:
			{
				Renderer dbuffer = Display.getRenderer();
				dbuffer.setColor(0xFFFFFF);
				dbuffer.fillRect(0, 0, Display.getWidth(), Display.getHeight());
				InfoPanel panel = this.infoPanel;
				if (panel.visible && panel.page != null)
				{
					panel.page.paint(g, 0, 0);
				}
				break;
			}
			case 30:
			case 31:
			{
				canvas.setColor(0x000000);
				canvas.fillRect(0, 0, Display.getWidth(), Display.getHeight());
				break;
			}
			case 32:
			{
				this.paintBackground(g);
				this.paintLogo(g);
				GameScreen2.paint(g);
				break;
			}
			case 33:
			{
				// After a resume, the level is not drawn until the next update has handled it.
				if (!this.resumePending)
				{
					this.level.paint(g);
				}
				break;
			}
			case 37:
			{
				this.paintBackground(g);
				this.paintLogo(g);
				LevelState.paint(g);
				break;
			}
			case 38:
			{
				this.paintBackground(g);
				this.paintLogo(g);
				GameScreen.paint(g);
				break;
			}
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				this.paintBackground(g);
				this.paintLogo(g);
				// Only screens 42 and 43 draw the balls, matching the states where update moves
				// them.
				if (state == 42 || state == 43)
				{
					this.updateBallSprites();
				}
				Navigator.render(g);
				break;
			}
			default:
				break;
		}
		// SoundPlayer draws last, over every state.
		SoundPlayer.paint(g);
	}

	// ==================== State Transitions ====================

	public final void changeScreen(int oldState, int newState, PageView menu)
	{
		// Every screen change restarts the loading frame.
		this.loadingFrame = 0;
		switch (newState)
		{
			case 0:
			{
				this.inGame = false;
				// Coming back from the link menu, main-menu item 6 is selected.
				if (oldState == 26)
				{
					menu.setDefaultItem(6);
				}
				else if (this.pendingDefaultItem != -1)
				{
					menu.setDefaultItem(this.pendingDefaultItem);
					this.pendingDefaultItem = -1;
				}
			}
			break;
			case 3:
			{
				this.inGame = false;
				break;
			}
			case 13:
			{
				this.inGame = false;
				SoundPlayer.hide();
				break;
			}
			case 25:
			{
				AchievementScreen.startStage(AchievementScreen.stage);
				break;
			}
			case 31:
			{
				// Saves before asking the app to exit.
				saveData();
				MainApp.instance.exitRequested = true;
				break;
			}
			case 32:
			{
				GameScreen2.start(this);
				break;
			}
			case 33:
			{
				// Entering the level clears levelReady and starts its own loop; the general sound
				// change below is skipped for state 33.
				this.inGame = true;
				this.levelReady = false;
				this.level.resetIfRequested();
				this.refreshSoundState();
				break;
			}
			case 37:
			{
				LevelState.buildMenu();
				break;
			}
			case 38:
			{
				this.levelSelectOpen = false;
				GameScreen.startLevel();
				break;
			}
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				Navigator.reset();
				break;
			}
			default:
				break;
		}
		// Leaving state 3 saves the settings.
		if (oldState == 3)
		{
			this.saveSettings();
		}
		this.previousState = oldState;
		// When a link was opened, returning from state 26 keeps the current sound.
		if ((!this.linkOpened || oldState != 26) && newState != 33)
		{
			this.updateSoundState(newState);
		}
		// currentMenu and currentState are set last, so the cases above still see the old values.
		this.currentMenu = menu;
		this.currentState = newState;
	}

	public final void setSkipNext(int step)
	{
		// Runs a numbered menu command. Several commands touch only the shared LevelState,
		// GameScreen or Navigator state.
		switch (step)
		{
			case 1:
			{
				this.optionalSeen = true;
				break;
			}
			case 2:
			{
				LevelState.requestRefresh();
				challengeMode = true;
				break;
			}
			case 3:
			{
				challengeMode = false;
				break;
			}
			case 4:
			{
				AchievementScreen.resetStage();
				break;
			}
			case 5:
			case 6:
			case 7:
			{
				if (step == 5)
				{
					LevelState.selectMode0();
				}
				else if (step == 6)
				{
					LevelState.selectMode1();
				}
				else if (step == 7)
				{
					LevelState.selectMode2();
				}
				break;
			}
			case 8:
			case 32:
			{
				this.levelReady = true;
				break;
			}
			case 17:
			{
				this.levelHidden = false;
				this.level.resume();
				break;
			}
			case 18:
			case 25:
			{
				// Item 1 of the current menu holds the sound toggle; the chosen mode is applied, a
				// sound plays once and the settings are saved.
				PageView menu = this.currentMenu;
				int soundSetting = menu.itemValues[1];
				this.applySoundSetting(soundSetting != 0);
				Display.playSound(0x1000B, 1);
				// Step 25 forgets the loop id. When sound is on, it also asks the next update to
				// start the loop for that state.
				if (step == 25)
				{
					if (soundSetting == 0)
					{
						this.currentSoundId = -1;
					}
					else
					{
						this.currentSoundId = -1;
						this.soundRefreshPending = true;
					}
				}
				this.saveSettings();
				break;
			}
			case 19:
			case 26:
			case 45:
			{
				Navigator.setState(11);
				break;
			}
			case 20:
			{
				this.restartAllowed = false;
				this.level.setRestartRequested(false);
				this.levelHidden = false;
				this.pendingMove = 0;
				break;
			}
			case 23:
			{
				this.pendingMove = 0;
				break;
			}
			case 24:
			{
				challengeMode = false;
				break;
			}
			case 27:
			{
				// A new language clears the achievement text, shows the intro again and is saved;
				// picking the current language does nothing.
				this.languageIndex = this.currentMenu.selectedItem;
				if (this.languageIndex != Display.getLanguageIndex())
				{
					AchievementScreen.clearText();
					showIntro = true;
					this.dCChallenge.setLanguage(this.languageIndex);
					this.saveSettings();
				}
				break;
			}
			case 28:
			{
				// Steps 28, 29 and 30 reset the challenge data, the game data, or both, and write
				// the record.
				this.saveProgress(true, false);
				break;
			}
			case 29:
			{
				this.saveProgress(false, true);
				break;
			}
			case 30:
			{
				this.saveProgress(true, true);
				break;
			}
			case 31:
			{
				this.restartAllowed = false;
				this.level.setRestartRequested(false);
				this.levelHidden = false;
				this.pendingMove = 0;
				break;
			}
			case 40:
			{
				// In challenge mode only LevelState resumes; otherwise the game level is released
				// and progress saved.
				if (challengeMode)
				{
					LevelState.resume();
					break;
				}
				GameScreen.releaseResources();
				PageSlider.setAltArrows(false, true);
				this.saveData();
				break;
			}
			case 43:
			{
				// Clears the blocking flags before starting a new deal or level, so group 2
				// loading can run again.
				this.levelHidden = false;
				interrupted = false;
				this.level.setRestartRequested(false);
				if (challengeMode)
				{
					LevelState.startDeal();
					break;
				}
				GameScreen.beginLevel();
				break;
			}
			case 46:
			{
				Navigator.setState(12);
				break;
			}
			case 47:
			{
				this.applySoundSetting(true);
				this.saveSettings();
				break;
			}
			case 48:
			{
				this.applySoundSetting(false);
				this.saveSettings();
				break;
			}
			case 49:
			{
				// Unlike step 27, this applies and saves the selected language even when it has
				// not changed.
				this.languageIndex = this.currentMenu.selectedItem;
				this.dCChallenge.setLanguage(this.languageIndex);
				this.saveSettings();
				break;
			}
			default:
				break;
		}
	}

	// ==================== Events ====================

	public final void handleEvent(int state, int key, int type)
	{
		int gameAction = Display.getGameAction(key);
		boolean okPressed = false;
		// OK is action 53 on key events (type 0), or level 0 on type 3 events.
		if ((type == 0 && gameAction == 53) || (type == 3 && Display.getLevel(key) == 0))
		{
			okPressed = true;
		}
		switch (state)
		{
			case 0:
			{
				// Only key events (type 0) count, and only when optional item 0x10 exists.
				if (type == 0 && Display.getOptionalItem(0x10) != null)
				{
					if (this.cheatInput == null)
					{
						this.cheatInput = new int[CHEAT_CODE.length];
					}
					// Writes the newest action, then compares slots from oldest to newest with
					// CHEAT_CODE. With 11 entries and cheatKeyCount 10, the write lands in slot 10
					// and slots 0 to 10 are checked in order. detected turns true on the first
					// mismatch, so the code matched only if it stays false.
					this.cheatInput[this.cheatKeyCount % CHEAT_CODE.length] = gameAction;
					boolean detected = false;
					for (int i = 0; i < CHEAT_CODE.length && !detected; i++)
					{
						if (this.cheatInput[(this.cheatKeyCount + i + 1) % CHEAT_CODE.length] != CHEAT_CODE[i])
						{
							detected = true;
						}
					}
					if (!detected)
					{
						if (!this.cheatsEnabled)
						{
							this.cheatsEnabled = true;
							this.level.setAimAssistEnabled(true);
							GameScreen.setDebugEnabled(true);
							LevelState.setNumericKeys(true);
							// The notice takes three quarters of the width and of the height above
							// the soft keys, centred. For a 240-pixel width: pw = 180, px = 30.
							int pw = Display.getWidth() - (Display.getWidth() >> 2);
							int ph = Display.getHeight() - (Display.getHeight() >> 2) - Display.getSoftKeyHeight();
							int px = Display.getWidth() - pw >> 1;
							int py = Display.getHeight() - ph >> 1;
							// The panel stays up for 2000 ms of accumulated update time.
							// update counts this down and releases the panel.
							this.cheatTimer = 2000;
							this.cheatPanel = new PageView();
							this.cheatPanel.init(1, 1, 3);
							this.cheatPanel.addItem(0, 1, Display.getString(22), (Image[])null, -1);
							this.cheatPanel.itemValues[0] = 1;
							this.cheatPanel.setLayout(4);
							this.cheatPanel.setBounds(px, py, pw, ph);
						}
						else
						{
							// Entering the code again turns the cheats off, with no notice shown.
							this.cheatsEnabled = false;
							this.level.setAimAssistEnabled(false);
							GameScreen.setDebugEnabled(false);
							LevelState.setNumericKeys(false);
							System.out.println("Cheats disabled");
						}
					}
					// The count goes up on every key, so the oldest slot is always the next one
					// overwritten.
					this.cheatKeyCount++;
				}
				break;
			}
			case 6:
			{
				// Game actions 50 and 56 set the language at once from the second column of the
				// selected row.
				if (type == 0 && (gameAction == 50 || gameAction == 56))
				{
					int p = this.currentMenu.selectedItem;
					Display.setLanguage(0, Display.getLanguages()[p][1]);
				}
				break;
			}
			case 23:
			case 24:
			{
				if (okPressed)
				{
					this.skipRequested = true;
				}
				break;
			}
			case 25:
			case 30:
			{
				AchievementScreen.onKey(key, type);
				break;
			}
			case 26:
			case 29:
			case 35:
			{
				if (LinkMenu.activeItem != null)
				{
					// The selection moves only while a link item is active. Action 52 wraps from 0
					// to the last item and 54 wraps from the last to 0; the key then also goes to
					// the active item.
					if (LinkMenu.linkItems != null)
					{
						int action = 0;
						if (type == 0)
						{
							action = Display.getGameAction(key);
						}
						if (LinkMenu.pendingLink >= 0)
						{
							if (action == 52)
							{
								LinkMenu.selected--;
								if (LinkMenu.selected < 0)
								{
									LinkMenu.selected = LinkMenu.linkItems.length - 1;
								}
							}
							else if (action == 54)
							{
								LinkMenu.selected++;
								if (LinkMenu.selected > LinkMenu.linkItems.length - 1)
								{
									LinkMenu.selected = 0;
								}
							}
						}
					}
					LinkMenu.activeItem.handleKey(key, type);
				}
				break;
			}
			case 27:
			case 28:
			case 34:
			case 36:
			case 39:
			{
				InfoPanel item = this.infoPanel;
				// Keys are ignored while the panel is hidden or still pending.
				if (item.visible && !item.pending)
				{
					if (item.page != null)
					{
						item.page.handleKey(key, type);
					}
				}
				break;
			}
			case 32:
			{
				GameScreen2.keyPressed(key, type);
				break;
			}
			case 33:
			{
				this.level.handleKey(key, type);
				break;
			}
			case 37:
			{
				LevelState.handleKey(key, type);
				break;
			}
			case 38:
			{
				GameScreen.handleKey(key, type);
				break;
			}
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				Navigator.onKey(key, type);
				break;
			}
			default:
				break;
		}
	}

	// ==================== Condition / Unlock Logic ====================

	public final boolean checkCondition(int condition)
	{
		// Answers a numbered menu condition. Cases 58, 63, 66, 67, 70 and 73 also set the
		// Navigator state when they return true, and 63 and 69 change saved or game state, so
		// calling a check can have effects.
		switch (condition)
		{
			case 47:
			{
				// Condition 47 holds only while no language has been chosen; otherwise it falls to
				// false.
				if (this.languageIndex == -1)
				{
					return true;
				}
				break;
			}
			case 48:
			{
				return this.safeSlideMode;
			}
			case 49:
			{
				return true;
			}
			case 50:
			case 51:
			case 52:
			{
				return false;
			}
			case 53:
			{
				return true;
			}
			case 54:
			{
				if (this.previousState == 3)
				{
					return true;
				}
				break;
			}
			case 55:
			{
				// When the pause menu was reached from the level, the level's ball power is set
				// again from the current reset mode.
				if (this.previousState == 13)
				{
					if (this.recordedState == 33)
					{
						int mode = ResetState.getCurrent();
						this.level.setBallPower(ResetState.codeFor(mode), 100, 7);
					}
					return true;
				}
				break;
			}
			case 56:
			{
				if (challengeBonusUnlocked && bonusUnlocked)
				{
					return true;
				}
				break;
			}
			case 57:
			{
				return this.infoPanel.isEnabled(3);
			}
			case 58:
			{
				if (bonusUnlocked)
				{
					Navigator.setState(1);
					return true;
				}
				break;
			}
			case 59:
			{
				return this.infoPanel.isEnabled(5);
			}
			case 60:
			{
				if (this.previousState == 3)
				{
					return true;
				}
				break;
			}
			case 61:
			{
				if (this.previousState == 13)
				{
					return true;
				}
				break;
			}
			case 62:
			case 64:
			case 65:
			case 68:
			case 74:
			{
				// These conditions hold only outside challenge mode.
				if (challengeMode)
				{
					return false;
				}
				return true;
			}
			case 63:
			{
				// A successful unlock is saved before Navigator shows screen 5.
				if (GameScreen.tryUnlock())
				{
					this.saveData();
					Navigator.setState(5);
					return true;
				}
				return false;
			}
			case 66:
			{
				if (LevelState.hasMoved())
				{
					boolean[] unlocks = AchievementScreen.getFlags();
					// After a move, flags 22 to 24 together finish the challenge once, and
					// Navigator shows screen 7. Any other case shows screen 6.
					if (unlocks[22] && unlocks[23] && unlocks[24] && !LevelState.isFinished())
					{
						LevelState.markFinished();
						Navigator.setState(7);
					}
					else
					{
						Navigator.setState(6);
					}
					return true;
				}
				break;
			}
			case 67:
			{
				if (AchievementScreen.getLastCommand() != -1)
				{
					Navigator.setState(9);
					return true;
				}
				break;
			}
			case 69:
			{
				// Requests a game restart only once all tiers are filled; restartShown lets
				// condition 71 report it once.
				if (GameScreen.allTiersFilled() && !GameScreen.isRestartRequested())
				{
					GameScreen.requestRestart();
					this.restartShown = true;
					return true;
				}
				break;
			}
			case 70:
			{
				int[] sel = AchievementScreen.getPendingActions();
				// Pending actions of -1 and -1 mean there is nothing to show. Otherwise the text
				// lines are cleared and Navigator shows screen 10.
				if (sel[0] == -1 && sel[1] == -1)
				{
					return false;
				}
				this.clearTextLines();
				Navigator.setState(10);
				return true;
			}
			case 71:
			{
				if (this.restartShown)
				{
					this.restartShown = false;
					return true;
				}
				break;
			}
			case 72:
			{
				if (!audioMuted)
				{
					return true;
				}
				break;
			}
			case 73:
			{
				if (challengeBonusUnlocked)
				{
					Navigator.setState(1);
					return true;
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

	// ==================== Menu Painting ====================

	public final void paintMenu(int state, Graphics g, PageView menu)
	{
		this.paintBackground(g);
		this.paintLogo(g);
		// Checks the stored state rather than the state argument; the cheat notice below uses the
		// argument.
		if ((this.currentState == 0) || (this.currentState == 1)
			|| (this.currentState == 3) || (this.currentState == 14)
			|| (this.currentState == 15) || (this.currentState == 18)
			|| (this.currentState == 19) || (this.currentState == 8)
			|| (this.currentState == 16) || (this.currentState == 17))
		{
			this.updateBallSprites();
		}

		menu.paint(g);

		if (state == 0 && this.cheatPanel != null)
		{
			this.cheatPanel.paint(g);
		}
	}

	private void paintLogo(Graphics g)
	{
		// The footer is drawn only when its anchor X is at least the screen width, centred at the
		// bottom edge.
		if (this.footer.getAnchorX() >= Display.getWidth())
		{
			this.footer.paintAt(g, Display.getWidth() >> 1, Display.getHeight());
		}
	}

	private void paintBackground(Graphics g)
	{
		int screenWidth = Display.getWidth();
		int screenHeight = Display.getHeight();
		// The anchor gives the tile size, which must be positive for the count loops to end.
		int tileWidth = this.background.getAnchorX();
		int tileHeight = this.background.getAnchorY();
		int tilesX = 0;
		int tilesY = 0;
		// Counts tiles by rounding up. A 240-pixel width with 64-pixel tiles gives 4 columns
		// covering 256 pixels.
		for (int i = 0; screenWidth - i * tileWidth > 0; i++)
		{
			tilesX++;
		}
		for (int i = 0; screenHeight - i * tileHeight > 0; i++)
		{
			tilesY++;
		}
		int x = 0;
		int y = 0;
		for (int r = 0; r < tilesY; r++)
		{
			for (int c = 0; c < tilesX; c++)
			{
				this.background.paintAt(g, x, y);
				x += tileWidth;
			}
			x = 0;
			y += tileHeight;
		}
	}

	public static void hideIntro()
	{
		showIntro = false;
	}

	public final String getItemText(int type, int textId, int index)
	{
		// In compact layout the first type-2 item uses text 19. The first type-0 item uses the
		// info panel title instead of a string id.
		if (type == 2)
		{
			if (index == 0 && this.compactLayout)
			{
				textId = 19;
			}
		}
		else if (type == 0 && index == 0)
		{
			return this.infoPanel.getTitle();
		}
		String text = Display.getString(textId);
		// An empty string becomes null, so the item has no text.
		if (text != null && text.length() == 0)
		{
			return null;
		}
		return text;
	}

	// ==================== Config / Resources ====================

	public final void applyOption(int option, PageView menu, int id)
	{
		if (id == 0)
		{
		}
		else if (id == 1)
		{
			// For id 1, options 5 and 6 put the small font on the menu items. For id 2, options 3
			// and 13 set the toggle in item 1 from the current sound mode.
			switch (option)
			{
				case 5:
					menu.setFonts(null, this.smallFont, this.smallFont);
					break;
				case 6:
					menu.setFonts(null, this.smallFont, this.smallFont);
					break;
				default:
					break;
			}
		}
		else if (id == 2)
		{
			int sm = Display.getSoundMode();
			boolean soundOn = (sm != 0);
			switch (option)
			{
				case 3:
					menu.itemValues[1] = soundOn ? 1 : 0;
					break;
				case 13:
					menu.itemValues[1] = soundOn ? 1 : 0;
					break;
				default:
					break;
			}
		}
	}

	public static boolean isAllowed(int itemId)
	{
		switch (itemId)
		{
			case 7:
				// Item 7 is not offered when only one language exists.
				if (Display.getLanguages().length == 1)
				{
					return false;
				}
				break;
		}
		return true;
	}

	public final int getGroupLoadCount(int group)
	{
		int count = 0;
		// Every group here except 3 reports at least the loading animation's frame count.
		int minCount = this.loadingAnimation.getFrameCount();
		switch (group)
		{
			case 0:
			{
				// One step for the highlight font plus 11 for the intro. With both already done
				// and an 8-frame animation, the count is 8.
				if (!this.highlightLoaded)
				{
					count = 1;
				}
				if (showIntro)
				{
					count += 0x0b;
				}
				if (count < minCount)
				{
					count = minCount;
				}
				return count;
			}
			case 2:
			{
				// Counts the level's steps only when nothing blocks loading and levelReady is set.
				if (!this.levelHidden && !interrupted && this.levelReady && !this.level.isRestartRequested())
				{
					count = this.level.getLoadStepCount();
				}
				if (count < minCount)
				{
					count = minCount;
				}
				return count;
			}
			case 3:
			{
				return 3;
			}
			case 4:
			{
				return minCount;
			}
			case 5:
			{
				count = PageSlider.getLoadStepCount();
				// The bonus for the current mode adds 15 steps, and this base is kept in
				// sliderBase for loadGroupStep.
				if ((challengeMode && challengeBonusUnlocked) || (!challengeMode && bonusUnlocked))
				{
					count += 15;
				}
				sliderBase = count;
				if (challengeMode)
				{
					if (!LevelState.isSuspended())
					{
						count += 8;
					}
				}
				else if (!GameScreen.isExitPending())
				{
					count += 133;
				}
				if (count < minCount)
				{
					count = minCount;
				}
				return count;
			}
			default:
				return 0;
		}
	}

	public final void loadGroupStep(int group, int step)
	{
		switch (group)
		{
			case 0:
			{
				// Falls back to the default font when the highlight font cannot be built.
				if (step == 0 && !this.highlightLoaded)
				{
					this.highlightFont = this.defaultFont;
					try
					{
						this.highlightFont = new Font2(new Picture(65544).image, Display.getString(65545), null, 0xFF0000, 0);
					}
					catch (IOException _ex)
					{
					}
					this.highlightLoaded = true;
				}
				if (showIntro)
				{
					Navigator.init(step, this.titleFont, this.menuFont, this);
				}
				break;
			}
			case 2:
			{
				// Step 0 gives the level its start data from LevelState or GameScreen and requests
				// a reset before the first load step.
				if (!this.levelHidden && !interrupted && !this.level.isRestartRequested())
				{
					if (step == 0)
					{
						if (challengeMode)
						{
							this.level.setStartInfo(LevelState.getCardValue(), false, LevelState.getCurrentCard());
						}
						else
						{
							this.level.setStartInfo(GameScreen.getTier(), true, GameScreen.getMoveIndex());
						}
						this.level.requestReset();
					}
					this.level.loadStep(step, this);
				}
				break;
			}
			case 3:
			{
				if (step == 0 && this.safeSlideMode)
				{
					this.infoPanel.activate();
				}
				break;
			}
			case 4:
			{
				if (step == 0)
				{
					this.pointer = new AnimationPlayer(196685);
					break;
				}
				if (step == 1)
				{
					this.splash = new AnimationPlayer(196686);
					break;
				}
				break;
			}
			case 5:
			{
				// Each step passes sliderBase, which getGroupLoadCount(5) must have set first.
				PageSlider.setMode(step);
				if ((challengeMode && challengeBonusUnlocked) || (!challengeMode && bonusUnlocked))
				{
					Navigator.loadStep(step);
				}
				if (challengeMode)
				{
					LevelState.initSprites(sliderBase, step, this.titleFont, this.menuFont, this);
				}
				else
				{
					GameScreen.initLevel(sliderBase, step, this.titleFont, this.menuFont, this);
				}
				break;
			}
			default:
				break;
		}
	}

	public final void unloadGroup(int group)
	{
		switch (group)
		{
			case 0:
			{
				this.highlightFont = null;
				this.highlightLoaded = false;
				break;
			}
			case 2:
			{
				// While a restart is requested the level keeps its resources, which the restart
				// then reuses.
				if (this.level != null && !this.level.isRestartRequested())
				{
					this.level.releaseResources();
					this.level.disposeSprites();
					this.level.disposeSlotIcons();
					this.level.clearPendingMenu();
					this.level.clearRedrawFlag();
				}
				break;
			}
			case 4:
			{
				// The pointer must have been loaded; the splash is released only if it exists.
				this.pointer.dispose();
				this.pointer = null;
				if (this.splash != null)
				{
					this.splash.dispose();
					this.splash = null;
				}
				break;
			}
			case 5:
			{
				// Undoes group 5 under the same conditions that added the 8 or 133 steps:
				// LevelState resets unless suspended, and GameScreen is released unless an exit is
				// pending.
				if (challengeMode)
				{
					if (!LevelState.isSuspended())
					{
						LevelState.reset();
					}
					break;
				}
				if (!GameScreen.isExitPending())
				{
					GameScreen.releaseLevel();
				}
				break;
			}
			default:
				break;
		}
	}

	public final int getStateLoadCount(int state)
	{
		int count = 0;
		int minCount = this.loadingAnimation.getFrameCount();
		switch (state)
		{
			case 25:
			{
				int steps = AchievementScreen.getSpriteCount();
				if (steps < minCount)
				{
					steps = minCount;
				}
				return steps;
			}
			case 26:
			case 39:
			{
				return minCount;
			}
			case 32:
			{
				int steps = PageSlider.getLoadStepCount() + 7;
				if (steps < minCount)
				{
					steps = minCount;
				}
				return steps;
			}
			case 33:
			{
				// The assignment runs only when the level is not ready and no restart is
				// requested. Otherwise the method returns 0 and skips the minimum.
				if (!this.levelReady && !this.level.isRestartRequested() && (count = this.level.getLoadStepCount()) < minCount)
				{
					count = minCount;
				}
				return count;
			}
			case 38:
			{
				// 133 GameScreen steps only when the level list was opened and no exit is pending.
				if (this.levelSelectOpen && !GameScreen.isExitPending())
				{
					count = 133;
				}
				if (count < minCount)
				{
					count = minCount;
				}
				return count;
			}
			case 40:
			case 44:
			case 45:
			case 46:
			{
				return 15;
			}
			default:
				return 0;
		}
	}

	public final void setActive(boolean active)
	{
		// Becoming active stops and resets audio and forgets the loop id, so the next sound check
		// plays again.
		if (active)
		{
			Display.stopSound();
			Display.resetAudio();
			this.currentSoundId = -1;
			return;
		}
		MainApp.instance.suspend();
	}

	public final void loadStateStep(int state, int step)
	{
		switch (state)
		{
			case 25:
			{
				AchievementScreen.setupSlot(step, this.defaultFont, this);
				break;
			}
			case 26:
			{
				// Step 1 reads a count byte, then 4 ints per link, stored as
				// linkData[field][link]. If reading throws, the table keeps what was read and
				// setup still runs.
				if (step == 1)
				{
					byte[] bs = Display.openBytes(196680);
					ByteArrayInputStream stream = new ByteArrayInputStream(bs);
					DataInputStream in = new DataInputStream(stream);
					try
					{
						byte count = in.readByte();
						LinkMenu.linkData = new int[4][count];
						for (int i = 0; i < count; i++)
						{
							for (int j = 0; j < 4; j++)
							{
								LinkMenu.linkData[j][i] = in.readInt();
							}
						}
						in.close();
						stream.close();
					}
					catch (IOException _ex)
					{
					}
					Display.showPopup(34, 222, null, 0);
					String[] names = LinkMenu.getLinkNames();
					// The four columns go to setup in the order 1, 3, 0, 2.
					LinkMenu.setup(LinkMenu.linkData[1], LinkMenu.linkData[3], LinkMenu.linkData[0], LinkMenu.linkData[2], names, 34, 5);
				}
				else if (step == 2)
				{
					this.saveSettings();
				}
				break;
			}
			case 32:
			{
				PageSlider.setMode(step);
				GameScreen2.initStage(step, this.titleFont);
				break;
			}
			case 33:
			{
				// Like group 2 step 0, but it does not check levelHidden or interrupted.
				if (!this.level.isRestartRequested())
				{
					if (step == 0)
					{
						if (challengeMode)
						{
							this.level.setStartInfo(LevelState.getCardValue(), false, LevelState.getCurrentCard());
						}
						else
						{
							this.level.setStartInfo(GameScreen.getTier(), true, GameScreen.getMoveIndex());
						}
						this.level.requestReset();
					}
					this.level.loadStep(step, this);
				}
				break;
			}
			case 38:
			{
				if (this.levelSelectOpen)
				{
					GameScreen.initLevel(0, step, this.titleFont, this.menuFont, this);
				}
				break;
			}
			case 39:
			{
				if (step == 1)
				{
					// Only the activation below changes state.
					this.infoPanel.isEnabled(4);
					this.infoPanel.activate();
				}
				break;
			}
			case 40:
			case 44:
			case 45:
			case 46:
			{
				Navigator.loadStep(step);
				break;
			}
			default:
				break;
		}
	}

	public final void unloadState(int state)
	{
		switch (state)
		{
			case 41:
			case 44:
			case 45:
			case 46:
				Navigator.dispose();
				// falls through: these screens also save the settings
			case 12:
				this.saveSettings();
				break;
			case 25:
				AchievementScreen.releaseBackground();
				break;
			case 32:
				GameScreen2.releaseResources();
				break;
			default:
				break;
		}
	}

	// ==================== Sound ====================

	private static void applySoundSetting(boolean soundOn)
	{
		// Turning sound on keeps any non-zero mode and picks 3 when it was 0; turning it off sets
		// 0. The level always matches the mode.
		int mode = Display.getSoundMode();
		if (soundOn)
		{
			if (mode == 0)
			{
				mode = 3;
			}
		}
		else
		{
			mode = 0;
		}
		Display.setSoundLevel(mode);
		Display.setSoundMode(mode);
	}

	private void updateSoundState(int state)
	{
		// After a link opens, entering or leaving the link menu leaves the sound alone.
		if (this.linkOpened && (state == 26 || this.previousState == 26))
		{
			return;
		}
		int soundId = -1;
		switch (state)
		{
			case 0:
			case 1:
			case 2:
			case 11:
			case 25:
			case 32:
			case 37:
			case 38:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				// State 32 plays the loop only when entered from state 0 with the bonus unlocked.
				// States 40, 44, 45 and 46 are silent. The rest of this list, 25 included, play
				// 65546.
				if (state == 32 ? this.previousState != 0 || !bonusUnlocked : state != 25 && (state == 44 || state == 40 || state == 46 || state == 45))
				{
					break;
				}
				soundId = 65546;
				break;
			default:
				break;
		}
		// Every silent state calls stopSound, even when nothing is playing.
		if (soundId == -1)
		{
			Display.stopSound();
		}
		else if (soundId != this.currentSoundId)
		{
			Display.playSound(soundId, -1);
		}
		this.currentSoundId = soundId;
	}

	private void refreshSoundState()
	{
		// The in-game loop id comes from the level's medal text id, and it is restarted only when
		// it changes.
		int soundId = GolfGame.getMedalTextId();
		if (soundId != this.currentSoundId)
		{
			Display.playSound(soundId, -1);
			this.currentSoundId = soundId;
		}
	}

	// ==================== Persistence / Language ====================

	private void saveSettings()
	{
		// Written in the order the constructor reads. applyLanguage runs in between to refresh the
		// language flags.
		StateStream out = StateStream.forWriting();
		out.writeInt(this.languageIndex);
		this.applyLanguage();
		out.writeInt(Display.getSoundMode());
		out.writeBoolean(this.optionalSeen);
		Display.saveRecord("dcchallengesettings", out, 1);
	}

	public static boolean isFrench()
	{
		return french;
	}

	public static boolean isItalian()
	{
		return italian;
	}

	public static boolean isGerman()
	{
		return german;
	}

	private void applyLanguage()
	{
		// Finds each language by its name in column 0, then compares the row with languageIndex.
		String[][] languages = Display.getLanguages();
		int found = -1;
		for (int i = 0; i < languages.length; i++)
		{
			if (languages[i][0].equals("Fran\u00e7ais"))
			{
				found = i;
				i = languages.length;
			}
		}
		if (this.languageIndex == found)
		{
			french = true;
			italian = false;
			german = false;
		}
		else
		{
			french = false;
		}
		if (!french)
		{
			// If "Italiano" is absent, found still holds the French row. That cannot match here,
			// because this branch runs only when the index is not the French one.
			for (int i = 0; i < languages.length; i++)
			{
				if (languages[i][0].equals("Italiano"))
				{
					found = i;
					i = languages.length;
				}
			}
			if (this.languageIndex == found)
			{
				italian = true;
				german = false;
			}
			else
			{
				italian = false;
			}
		}
		if (!italian)
		{
			found = -1;
			for (int i = 0; i < languages.length; i++)
			{
				if (languages[i][0].equals("Deutsch"))
				{
					found = i;
					i = languages.length;
				}
			}
			if (this.languageIndex == found)
			{
				german = true;
				return;
			}
			german = false;
		}
	}

	public final void clearChallengeReset()
	{
		this.challengeReset = false;
	}

	public final void clearGameReset()
	{
		this.gameReset = false;
	}

	private void saveProgress(boolean resetMod, boolean resetGame)
	{
		StateStream out = StateStream.forWriting();
		try
		{
			// Once both reset flags are set, even over separate calls, practice mode is cleared in
			// the screen and the level.
			if (resetMod)
			{
				this.challengeReset = true;
			}
			if (resetGame)
			{
				this.gameReset = true;
			}
			if (this.challengeReset && this.gameReset)
			{
				this.setPracticeMode(false, false);
				this.level.setPracticeMode(false);
			}
			StateStream upgrades;
			// Each kind of reset rewrites its part of the achievement flags; with no reset they
			// are written as they are.
			if (resetMod && resetGame)
			{
				upgrades = AchievementScreen.resetAndWriteFlags(out, true, true);
			}
			else if (resetMod)
			{
				upgrades = AchievementScreen.resetAndWriteFlags(out, true, false);
			}
			else if (resetGame)
			{
				upgrades = AchievementScreen.resetAndWriteFlags(out, false, true);
			}
			else
			{
				upgrades = AchievementScreen.writeFlags(out);
			}
			upgrades.writeBoolean(audioMuted);
			StateStream records;
			// ResetState is reset when a challenge reset meets bonusUnlocked, a game reset meets
			// challengeBonusUnlocked, or both resets are done.
			if (resetMod && bonusUnlocked || resetGame && challengeBonusUnlocked || resetMod && resetGame)
			{
				records = ResetState.resetAndApply(upgrades);
			}
			else
			{
				records = ResetState.saveAndApply(upgrades);
			}
			StateStream game;
			if (resetGame)
			{
				game = GameScreen.saveReset(records);
			}
			else
			{
				game = GameScreen.save(records);
			}
			StateStream cheats;
			if (resetMod)
			{
				cheats = LevelState.initDefaults(game);
			}
			else
			{
				cheats = LevelState.saveState(game);
			}
			cheats.writeBoolean(this.practiceMode);
			// A reset unlocks its bonus before the flags are written. If any write throws, no
			// record is saved.
			if (resetMod)
			{
				challengeBonusUnlocked = true;
			}
			if (resetGame)
			{
				bonusUnlocked = true;
			}
			cheats.writeBoolean(challengeBonusUnlocked);
			cheats.writeBoolean(bonusUnlocked);
			Display.saveRecord("dcchallengedata", cheats, 0);
		}
		catch (Exception _ex)
		{
		}
	}

	public final void lockChallengeBonus()
	{
		challengeBonusUnlocked = false;
		this.saveData();
	}

	public final void lockBonus()
	{
		bonusUnlocked = false;
		this.saveData();
	}

	public final void saveData()
	{
		// Nothing is saved in compact layout (style 4) or while cheats are on.
		if (Display.getInfoPanel().getStyle() == 4)
		{
			return;
		}
		if (this.cheatsEnabled)
		{
			return;
		}
		StateStream out = StateStream.forWriting();
		StateStream upgrades = AchievementScreen.writeFlags(out);
		upgrades.writeBoolean(audioMuted);
		// Writes the same order saveProgress writes and the constructor reads, with no reset.
		StateStream cheats = LevelState.saveState(GameScreen.save(ResetState.saveAndApply(upgrades)));
		cheats.writeBoolean(this.practiceMode);
		cheats.writeBoolean(challengeBonusUnlocked);
		cheats.writeBoolean(bonusUnlocked);
		Display.saveRecord("dcchallengedata", cheats, 0);
	}

	public final void requestSkip()
	{
		this.skipNextUpdate = true;
	}

	// ==================== Menu Building ====================

	private boolean isItemVisible(int menuId, int item)
	{
		switch (menuId)
		{
			case 0:
				// In touch mode, items 1 and 6 are never shown together: optionalSeen picks one.
				// Item 0 needs an info panel title, and items 7 and 10 are hidden.
				if (item == 1)
				{
					return this.touchMode && !this.optionalSeen;
				}
				if (item == 6)
				{
					return this.touchMode && this.optionalSeen;
				}
				if (item == 0)
				{
					return this.infoPanel.getTitle() != null;
				}
				if (item == 10)
				{
					return false;
				}
				if (item == 7)
				{
					return false;
				}
				if (item == 4)
				{
					return true;
				}
				break;
			case 3:
				// Menu 3 hides item 2 and shows item 3 only when there is more than one language.
				if (item == 1)
				{
					return true;
				}
				if (item == 2)
				{
					return false;
				}
				if (item == 3)
				{
					return Display.getLanguages().length > 1;
				}
				if (item == 0)
				{
					return true;
				}
				break;
			case 13:
				// Menu 13 hides item 2 and shows item 4 only while a restart is allowed.
				if (item == 1)
				{
					return true;
				}
				if (item == 2)
				{
					return false;
				}
				if (item == 4)
				{
					return this.restartAllowed;
				}
				if (item == 3)
				{
					return true;
				}
				break;
			default:
				break;
		}
		return true;
	}

	public final void initMenu(int menuId, PageView menu, int columns, int itemCount, int layout)
	{
		// Menus 6 and 7 are language lists with one item per language. Menu 6 items run command
		// 49, and menu 7 items run 27, which acts only on a change.
		if (menuId != 6 && menuId != 7)
		{
			menu.init(columns, itemCount, layout);
		}
		else
		{
			String[][] languages = Display.getLanguages();
			menu.init(columns, languages.length, layout);
			int command = menuId == 6 ? 49 : 27;
			for (int i = 0; i < languages.length; i++)
			{
				menu.addItem(i, 0, languages[i][0], (Image[]) null, command);
			}
		}
	}

	public final void setTitle(PageView menu, String title, AnimationPlayer animation, int style)
	{
		// With an animation the text title is left out. hasTitleAnimation stays true once any
		// animation has been set.
		menu.setTitle(animation == null ? title : null, (Image) null, style);
		menu.hasTitleAnimation = menu.hasTitleAnimation || animation != null;
		menu.titleAnimation = animation;
	}

	public static void setTitleImage(PageView menu, String title, Image image, int style)
	{
		menu.setTitle(image == null ? title : null, image, style);
	}

	public final void setItemValue(PageView menu, int value, int index)
	{
		menu.itemValues[index] = value;
	}

	public final void addItem(int menuId, PageView menu, int index, int type, String text, AnimationPlayer animation, Image[] images, int command)
	{
		// A hidden item is never added, and its index stays empty.
		if (this.isItemVisible(menuId, index))
		{
			if (animation != null)
			{
				menu.addItem(index, type, text, animation, command);
			}
			else
			{
				menu.addItem(index, type, text, images, command);
			}
			if (menuId == 0 && index == 1)
			{
				// The item pulses using the highlight font
				int[] delays = {300, 300, 300, 300, 1000, 300};
				// The arrays are made lazily at the menu's item count, so addItem must run after
				// init.
				if (menu.itemDelays == null)
				{
					menu.itemDelays = new int[menu.itemCount][];
				}
				menu.itemDelays[index] = delays;
				Font2 font = this.highlightFont;
				if (menu.itemFonts == null)
				{
					menu.itemFonts = new Font2[menu.itemCount];
				}
				menu.itemFonts[index] = font;
			}
		}
	}

	public final void addChoiceItem(int menuId, PageView menu, int index, String text, AnimationPlayer animation, Image[] images, String[] choices, AnimationPlayer choiceAnimation, Image[] choiceImages, int command)
	{
		if (this.isItemVisible(menuId, index))
		{
			// With either animation, images are replaced by animations, and the row is made at
			// least as tall as the choice animation.
			if (animation != null || choiceAnimation != null)
			{
				menu.addChoiceItem(index, text, null, choices, null, command);
				menu.itemHeights[index] = Math.max(menu.itemHeights[index], choiceAnimation != null ? choiceAnimation.getMaxHeight() : 0);
				menu.itemAnimations[index] = animation;
				menu.choiceAnimations[index] = choiceAnimation;
				return;
			}
			menu.addChoiceItem(index, text, images, choices, choiceImages, command);
		}
	}

	public final void addSliderItem(int menuId, PageView menu, int index, String text, AnimationPlayer animation, Image[] images, int value, int range, int command)
	{
		if (this.isItemVisible(menuId, index))
		{
			// An animated slider gets no images and stores the animation for the item.
			if (animation != null)
			{
				menu.addSliderItem(index, text, null, value, range, command);
				menu.itemAnimations[index] = animation;
				return;
			}
			menu.addSliderItem(index, text, images, value, range, command);
		}
	}

	public static void setMenuLayout(PageView menu, int layout)
	{
		menu.setLayout(layout);
	}

	public final void layoutMenu(PageView menu)
	{
		int width = Display.getWidth();
		int height = Display.getHeight();
		int x = 0;
		int y = 0;
		// Popup styles are sized to their content and centred above the soft keys
		if (menu.style == 4 || menu.style == 5)
		{
			int screenWidth = Display.getWidth();
			int availableHeight = Display.getHeight() - Display.getSoftKeyHeight();
			menu.measure(screenWidth, Integer.MAX_VALUE, true);
			int titleWidth = 0;
			if (!menu.hideTitle)
			{
				titleWidth = Math.max(0, menu.titleWidth + menu.titleMargin);
			}
			int maxRight = 0;
			for (int i = 0; i < menu.itemCount; i++)
			{
				maxRight = Math.max(maxRight, menu.itemRects[(i << 2) + 2]);
			}
			// Width is the wider of the title and the content, plus 8 for a scrollbar. On a
			// 240-pixel screen a 180-wide popup gets x = 30; with 300 pixels free above the soft
			// keys, a 120-high popup gets y = 90.
			width = Math.max(titleWidth, menu.contentWidth - (menu.contentInset - maxRight));
			if (menu.hasScrollbar)
			{
				width += 8;
			}
			height = menu.measureHeight(width, availableHeight);
			x = screenWidth - width >> 1;
			y = availableHeight - height >> 1;
		}
		menu.setBounds(x, y, width, height);
	}

	public static boolean showsSoftKeys(int state)
	{
		// States 5, 6, 23 and 24 show no soft keys.
		switch (state)
		{
			case 5:
			case 6:
			case 23:
			case 24:
				return false;
			default:
				return true;
		}
	}

	public final void paintLoading(Graphics g, int progress)
	{
		Display.getWidth();
		Display.getHeight();
		Display.getRenderer();
		this.paintBackground(g);
		int screenWidth = Display.getWidth();
		int screenHeight = Display.getHeight();
		// The animation needs at least two frames, because frames - 1 is a divisor.
		int frames = this.loadingAnimation.getFrameCount();
		// Map the 0..100 progress onto the loading animation's frames
		this.loadingFrame = FixedMath.divFixed(progress << 12, FixedMath.divFixed(100 << 12, frames - 1 << 12)) >> 12;
		// With 9 frames, each frame covers 12.5 percent, so progress 50 shows frame 4 and progress
		// 100 shows frame 8.
		this.loadingAnimation.restart(this.loadingFrame);
		this.loadingAnimation.paintAt(g, Display.getWidth() >> 1, Display.getHeight() >> 1);
		int x = screenWidth >> 1;
		// The loading text sits two menu-font heights below the screen centre.
		int y = (screenHeight >> 1) + 2 * this.menuFont.getHeight();
		this.titleFont.drawString(g, Display.getString(29), x, y, Graphics.TOP | Graphics.HCENTER);
	}

	// ==================== Digits / Text ====================

	public static int getScoreDigit(int index)
	{
		return scoreDigits[index];
	}

	public static void incrementScore()
	{
		// Adds one to digit 0 only, with no carry.
		scoreDigits[0]++;
	}

	public static void setScoreDigits(int value, int length)
	{
		// Clears all four digits, then writes value right-aligned in the first length slots. Value
		// 305 with length 4 gives 0, 3, 0, 5; value 0 leaves all zeros. value must have no more
		// than length digits, and length no more than 4.
		for (int i = 0; i < scoreDigits.length; i++)
		{
			scoreDigits[i] = 0;
		}
		int pos = 1;
		while (value > 0)
		{
			int digit = value % 10;
			scoreDigits[length - pos] = digit;
			value /= 10;
			pos++;
		}
	}

	public static int getMoneyDigit(int index)
	{
		return moneyDigits[index];
	}

	public static void setMoneyDigits(int value)
	{
		// Uses the absolute value and keeps its last six digits: -42 gives 0, 0, 0, 0, 4, 2 and
		// 1234567 gives 2, 3, 4, 5, 6, 7.
		for (int i = 0; i < 6; i++)
		{
			moneyDigits[i] = 0;
		}
		int abs = Math.abs(value);
		int pos = 1;
		while (abs > 0 && pos <= 6)
		{
			int digit = abs % 10;
			moneyDigits[6 - pos] = digit;
			abs /= 10;
			pos++;
		}
	}

	public static final int randomInt(int bound)
	{
		// For a positive bound the result normally falls from 0 to bound - 1.
		return Math.abs(random.nextInt()) % bound;
	}

	public static final int stringWidth(String s, Font2 font)
	{
		int width = 0;
		// Adds up the font's width for each character.
		for (int i = 0; i < s.length(); i++)
		{
			width += font.charWidth(s.charAt(i));
		}
		return width;
	}

	public final String getTextLine(int i)
	{
		// Returns null when there are no lines or the index is past the end.
		if (this.textLines != null && i < this.textLines.length)
		{
			return this.textLines[i];
		}
		return null;
	}

	public final void setText(String t)
	{
		// Stores the raw text in slot 0 for layoutText to wrap.
		if (this.textLines == null)
		{
			this.textLines = new String[10];
		}
		this.textLines[0] = t;
	}

	public final void clearTextLines()
	{
		for (int i = 0; i < 10; i++)
		{
			this.textLines = null;
		}
		for (int i = 0; i < 10; i++)
		{
			this.textWidths = null;
		}
	}

	public final void layoutText(int id, Font2 font)
	{
		if (this.textLines != null && this.textLines[0] != null)
		{
			// Wraps to the screen width less two ascents, one on each side, and replaces the whole
			// array.
			this.textLines = PageView.wrapText(this.textLines[0], font, Display.getWidth() - (font.getAscent() << 1));
			this.textWidths = new int[this.textLines.length];
			for (int i = 0; i < this.textLines.length; i++)
			{
				this.textWidths[i] = font.stringWidth(this.textLines[0]) + font.getAscent();
			}
		}
	}

	public final int drawTextLines(Graphics g, int i, int x, int y, Font2 f)
	{
		int lineY = y;
		int fh = f.getHeight();

		// Draws up to five lines starting at line i. Each drawn line after the first stored line
		// moves down one font height. The return value is the top of the last line drawn.
		for (int idx = 0; idx < 5; idx++)
		{
			if (getTextLine(i) != null)
			{
				if (i > 0)
				{
					lineY += fh;
				}
				f.drawString(g, getTextLine(i), x, lineY, Graphics.TOP | Graphics.HCENTER);
			}
			i++;
		}
		return lineY;
	}

	// ==================== Physics / Animation ====================

	private static void bounceBall(TrafficCar t, int bounceSide)
	{
		// Sides 1 and 2 flip the vertical speed and sides 3 and 4 the horizontal one; any other
		// value changes nothing.
		if (bounceSide == 1 || bounceSide == 2)
		{
			t.velocity.y = -t.velocity.y;
		}
		else if (bounceSide == 3 || bounceSide == 4)
		{
			t.velocity.x = -t.velocity.x;
		}
	}

	private void clampBall(TrafficCar b)
	{
		// A non-zero axis speed is raised to at least minBallSpeed in magnitude and capped at
		// maxBallSpeed, keeping its sign. An axis speed of exactly 0 is left at 0.
		if (b.velocity.x > 0 && b.velocity.x < this.minBallSpeed)
		{
			b.velocity.x = this.minBallSpeed;
		}
		if (b.velocity.x < 0 && b.velocity.x > -this.minBallSpeed)
		{
			b.velocity.x = -this.minBallSpeed;
		}
		if (b.velocity.x > this.maxBallSpeed)
		{
			b.velocity.x = this.maxBallSpeed;
		}
		if (b.velocity.x < -this.maxBallSpeed)
		{
			b.velocity.x = -this.maxBallSpeed;
		}
		if (b.velocity.y > 0 && b.velocity.y < this.minBallSpeed)
		{
			b.velocity.y = this.minBallSpeed;
		}
		if (b.velocity.y < 0 && b.velocity.y > -this.minBallSpeed)
		{
			b.velocity.y = -this.minBallSpeed;
		}
		if (b.velocity.y > this.maxBallSpeed)
		{
			b.velocity.y = this.maxBallSpeed;
		}
		if (b.velocity.y < -this.maxBallSpeed)
		{
			b.velocity.y = -this.maxBallSpeed;
		}
	}

	private void updateBalls(int deltaTime)
	{
		this.pendingMove += deltaTime;
		// Moves all balls by at most one fixed 33 ms step per call and keeps the rest. With deltas
		// 50 then 20, the first call steps and keeps 17, and the second reaches 37, steps and
		// keeps 4.
		if (this.pendingMove > 33)
		{
			for (int i = 0; i < ballCount; i++)
			{
				Vector2 current = this.balls[i].position;
				Vector2 velocity = this.balls[i].velocity;
				current.x += velocity.x;
				current.y += velocity.y;
			}
			this.pendingMove -= 33;
		}
		for (int i = 0; i < ballCount; i++)
		{
			// Each ball is held inside the screen against at most one wall per call, through the
			// else-if chain; a corner is handled over two calls.
			if (this.balls[i].position.x < ballSize / 2)
			{
				this.balls[i].position.x = ballSize / 2;
				this.balls[i].bounceSide = 3;
				bounceBall(this.balls[i], this.balls[i].bounceSide);
			}
			else if (this.balls[i].position.x > this.screenWidthFixed - ballSize / 2)
			{
				this.balls[i].position.x = this.screenWidthFixed - ballSize / 2;
				this.balls[i].bounceSide = 4;
				bounceBall(this.balls[i], this.balls[i].bounceSide);
			}
			else if (this.balls[i].position.y < ballSize / 2)
			{
				this.balls[i].position.y = ballSize / 2;
				this.balls[i].bounceSide = 1;
				bounceBall(this.balls[i], this.balls[i].bounceSide);
			}
			else if (this.balls[i].position.y > this.screenHeightFixed - ballSize / 2)
			{
				this.balls[i].position.y = this.screenHeightFixed - ballSize / 2;
				this.balls[i].bounceSide = 2;
				bounceBall(this.balls[i], this.balls[i].bounceSide);
			}
		}
		for (int i = 0; i < ballCount; i++)
		{
			for (int j = i + 1; j < ballCount; j++)
			{
				Vector2 delta = new Vector2(this.balls[i].position);
				delta.x -= this.balls[j].position.x;
				delta.y -= this.balls[j].position.y;
				// Squares in fixed point, then takes the integer square root. For a 10-pixel gap
				// on one axis: 10 * 10 = 100, the square root is 10, and shifting gives 40960.
				int dist = FixedMath.mulFixed(delta.x, delta.x) + FixedMath.mulFixed(delta.y, delta.y);
				dist = (int) Math.sqrt(dist >> 12) << 12;
				if (dist < ballSize)
				{
					// Separate the overlapping balls and exchange their velocity along the contact normal
					TrafficCar currentBall = this.balls[i];
					TrafficCar collidingBall = this.balls[j];
					int dx = collidingBall.position.x - currentBall.position.x;
					int dy = collidingBall.position.y - currentBall.position.y;
					int normalX = FixedMath.divFixed(dx, dist);
					int normalY = FixedMath.divFixed(dy, dist);
					int midX = (currentBall.position.x + collidingBall.position.x) / 2;
					int midY = (currentBall.position.y + collidingBall.position.y) / 2;
					// Places both balls half a ball size either side of their midpoint along the
					// normal. It then swaps their speeds along the normal as equal masses and
					// clamps the results.
					currentBall.position.x = midX - FixedMath.mulFixed(normalX, ballSize / 2);
					currentBall.position.y = midY - FixedMath.mulFixed(normalY, ballSize / 2);
					collidingBall.position.x = midX + FixedMath.mulFixed(normalX, ballSize / 2);
					collidingBall.position.y = midY + FixedMath.mulFixed(normalY, ballSize / 2);
					int p = FixedMath.mulFixed(currentBall.velocity.x - collidingBall.velocity.x, normalX) + FixedMath.mulFixed(currentBall.velocity.y - collidingBall.velocity.y, normalY);
					int impulseX = FixedMath.mulFixed(p, normalX);
					int impulseY = FixedMath.mulFixed(p, normalY);
					currentBall.velocity.x -= impulseX;
					currentBall.velocity.y -= impulseY;
					collidingBall.velocity.x += impulseX;
					collidingBall.velocity.y += impulseY;
					this.clampBall(currentBall);
					this.clampBall(collidingBall);
				}
			}
		}
	}

	private void updateBallSprites()
	{
		for (int i = 0; i < ballCount; i++)
		{
			int x = this.balls[i].position.x;
			int y = 0;
			// Turns the fixed-point position into pixels before painting; painting happens here,
			// not in updateBalls.
			x >>= 12;
			y = this.balls[i].position.y >> 12;
			this.balls[i].animation.paint(x, y);
		}
	}
}
