import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	private static int[] imageData;
	private static int bitPos;
	private static int bitCount;

	private static boolean gamePaused;

	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] pngDataTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] frameBufferA = new byte[169232];
	private static int frameDelay;
	private static boolean repaintPending;
	private static int colorType;

	private static byte[] frameBufferB = new byte[169232];
	private static int[] frameTypes = new int[996];

	private static int soundId = 0;
	private static int soundRepeat = 0;
	private static Player musicPlayer;

	private static int volumeLevel = 100;
	private static Object[] cachedObjects;
	private static int screenWidth, screenHeight;
	private static int tickCount;
	private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static int selectedId = -1;
	private static Graphics canvasGraphics = null;
	private static int clipX, clipY, clipWidth, clipHeight;
	private static int frameDelta;
	private static int bufferOffset;
	private static byte[] saveData;
	private static short[] packedData;
	private static int[] constTable;
	private static byte currentMode;
	private static int cameraX;
	private static int pointerX, pointerY;
	private static int dragStartX, dragStartY;
	private static boolean dragging;

	private static String labels[] = new String[204];

	private static boolean hasFocus;
	private static int dragDistance;
	private static int inputMode = 0;
	private static DataOutputStream dataOut;
	private static boolean compact;
	private static boolean finished;
	private static GameMidlet midlet;
	private static GameScreen instance;
	private static int currentLevel;

	private static boolean exitRequested2;
	private static boolean fireOnHide;
	private static boolean dialogOpen;
	private static boolean menuOpen;
	private static boolean hasSelection;
	private static int confirmItem;
	private static String statusText;

	private static int keyRepeat[] = new int[5];
	private static int cellKinds[] = new int[9];
	private static int hoverIndex;
	private static int cursorRow;
	private static int rowCount;
	private static int menuState;
	private static int selectedRow;
	private static int firstVisible;
	private static int level;
	private static int menuCount;
	private static int menuFocus;
	private static int spareCount;

	private static int lineHeight;
	private static int scrollAnchor;
	private static boolean scrolling;
	private static int dragSpeed;
	private static int animTicks;
	private static int cursorPos;
	private static int animTick2;
	private static int panelX, panelY, panelWidth, panelHeight;
	private static int textOffset, textLines;
	private static int currentMenu;
	private static int previousDialogId;
	private static int maxListPosition;
	private static byte[] compressedWords;
	private static int[] dictionaryIndex;
	private static short[] charTable;
	private static int[] charBuffer;
	private static int[] keyBuffer;

	private static int[] charSet;
	private static int menuMode;
	private static int gameMode;
	private static int difficulty;

	private static short[] sineTable;
	private static boolean gameScreenReady;
	private static int anchorX, anchorY;

	private static int[] pageIds;

	private static int[] bgPixels;
	private static GameSlot[] slots;

	private static boolean hasKeyHandler;

	private static int lastMode;
	private static int dayNumber;
	private static int bonusScore2;
	private static boolean creditsShown;
	private static String footerText;
	private static boolean stageDrawn;
	private static String currentWord;

	private static int animFrame;
	private static int iconIndex;
	private static int sequenceTimer;
	private static int iconVisible;
	private static int stepOffset;
	private static int iconX;
	private static int positionY;
	private static int sweepEnd;
	private static int velocity;

	private static int iconY;

	private static boolean sequenceLoaded;
	private static int[] iconIds;
	private static boolean sequenceStarted;

	private static int animX, animY, animW, animH;
	private static int boundsRight, boundsTop, boundsLeft, boundsBottom;
	private static int popupWidth;
	private static int fadeIn, fadeOut;
	private static boolean needsLayout;
	private static boolean animating2;

	private static int currentMenuIdx;

	private static int currentSlot;
	private static int idleTimer;
	private static int lastItemType;
	private static boolean showTooltip;
	private static int tooltipWidth;
	private static int tooltipScroll;

	private static int pendingCommand;
	private static boolean inputReady;

	private static int wobbleIndex;

	private static boolean gameOver2;
	private static boolean started;
	private static boolean drawPending;

	private static void initGameState() {
		if (fireOnHide) {
			setScreen(1);
			FLoadPage(1);
			saveData[0] = 0;
			showDialog(9);
			return;
		}

		exitRequested2 = false;
		hoverIndex = -1;
		if (compact) {
			// -1 means no pending screen; it is consumed once.
			if (menuCount != -1) {
				pushScreen(menuCount);
				menuCount = -1;
			} else
				pushScreen(2);
			refreshSound();
			return;
		}

		FLoadPage(2);
		requestSoundGroup(0);

		if (!hasSelection) {
			try {
				// A missing or empty property, or any failure reading it, sets entry 2570 to 2.
				String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
				if ((appProperty == null) || appProperty.equals(""))
					packedData[2570] = 2;
			} catch (Exception e) {
				packedData[2570] = 2;
			}

			int firstIndex = lookupIndex(0, 1);
			int base = packedData[2477];
			int value = packedData[2355 + (base + 4 + firstIndex)];
			int insertIndex = lookupIndex(0, value);
			base = packedData[2477];

			// shift the list entries up by one and insert item 17 at the found position
			for (int idx = packedData[2355 + (base + 2)] - 1; idx > insertIndex; idx--) {
				// Copies run from the end downwards so each entry is moved before its old slot is
				// overwritten.
				packedData[2355 + (base + idx + 3)] = packedData[2355 + (base + idx + 2)];
			}
			packedData[2355 + (base + insertIndex + 3)] = (short) 17;

			if (!hasSelection) {

				FMoveList(16);

				if (sequenceLoaded) {
					sequenceLoaded = false;
					iconIds = null;
				}

				updateFlags();
				bgPixels = readIntArray(0, 0, 340, null);

				byte[] arr2 = loadBlock(constTable[92], constTable[93], constTable[94], null);
				charSet = new int[arr2.length];

				// Mask to 0..255 because Java bytes are signed.
				for (int x1 = 0; x1 < charSet.length; ++x1)
					charSet[x1] = arr2[x1] & 255;

				compressedWords = loadBlock(constTable[89], constTable[90], constTable[91], null);
				dictionaryIndex = readIntArray(constTable[95], constTable[96], constTable[97], null);

				// big-endian 16-bit character table
				int tableSize = constTable[103];
				short[] table = new short[tableSize >> 1];
				byte[] tableBytes = loadBlock(constTable[101], constTable[102], tableSize, null);
				for (int x1 = 0; x1 < tableSize; x1 += 2) {
					// E.g. bytes 0x01, 0x02 give 258.
					table[x1 >> 1] = (short) (((tableBytes[x1] & 0xff) << 8) + (tableBytes[x1 + 1] & 0xff));
				}
				charTable = table;

				charBuffer = new int[8];
				keyBuffer = new int[8];
				pageIds = readIntArray(0, 203107, 80360, null);

				String templateData = "";
				for (int i = 0; i < charSet.length; i++) {
					templateData = templateData + (char) (charSet[i] & 0xff);
				}

				anchorX = 32;
				anchorY = 36;
				gameScreenReady = true;

				// Bounds are pixels shifted left by 11, with a sixteenth of the width as side
				// margin; e.g. 240 wide gives 15 << 11 = 30720.
				boundsRight = (screenWidth >> 4) << 11;
				boundsTop = (getCurrentSelection()) << 11;
				boundsLeft = (screenWidth - (screenWidth >> 4)) << 11;
				boundsBottom = (screenHeight - 34 - (screenHeight >> 3)) << 11;

				animX = (screenWidth >> 4) << 11;
				animY = (getCurrentSelection()) << 11;
				animW = (screenWidth - (screenWidth >> 4)) << 11;
				animH = (screenHeight - 34 - (screenHeight >> 3)) << 11;

				fadeOut = fadeIn = popupWidth = 0;
				pendingCommand = -1;

				currentSlot = -1;
				currentMenuIdx = 0;
				animating2 = needsLayout = false;

				idleTimer = 0;

				showTooltip = false;
				tooltipWidth = tooltipScroll = 0;

				wobbleIndex = 0;

				updateScrollLimit(0);

				for (int i = 0; i < 5; ++i) {
					loadRecord(i);
				}

				clearRecordData();
				inputReady = true;


				if (hasKeyHandler) {
					menuMode = 2;
					gameMode = lastMode;
					setFlags(true);
					resetMode();
					exitRequested2 = true;
				}

				hasSelection = true;
			}
		}



		pushScreen(0);
		// -1 means none; a pending level screen is pushed above screen 0 and cleared so it happens
		// only once.
		if (level != -1) {
			pushScreen(level);
			level = -1;
		}

	}

	private static void clearMessage() {
		setState(2);
		releaseSoundGroup(0);
		statusText = null;
	}

	private static boolean updateGame() {

		if (fireOnHide) {
			if (!dialogOpen) {

				// intro sequence: set up once, then slide the icons in and out
				if (!menuOpen) {
					sequenceStarted = true;
					if (!started) {
						started = true;
						loadGameData();
					}

					// 0 means unset; otherwise the value cycles 5, 6, 7 through item 32.
					if (saveData[4] == 0) {
						saveData[4] = 7;
					}

					bonusScore2 = 0;

					animFrame = 0;
					// positionY holds pixels shifted left by 10; the drop starts 69 pixels above
					// the top.
					positionY = -69 << 10;
					velocity = 0;
					sequenceTimer = 0x3e8;
					iconIndex = 0;
					iconVisible = 0;
					stepOffset = 0;

					iconIds = readIntArray(1, 0, 8, null);

					sequenceLoaded = true;

					if (hasKeyHandler)
						instance.keyPressed(packedData[10] - 10);
					menuOpen = true;
				}


				// The rest height is 150/256 of the screen in the same units, e.g. 187 pixels on a
				// 320-pixel screen; iconY is 96/256, e.g. 120.
				sweepEnd = screenHeight * 150 / 256 << 10;
				iconY = screenHeight * 96 / 256;

				animFrame += frameDelta;


				if (positionY < sweepEnd) {
					// Speed grows by 3 per tick, so the drop accelerates, and it is clamped at
					// sweepEnd instead of overshooting.
					velocity += 3 * frameDelta;
					positionY += velocity * frameDelta;

					if (positionY >= sweepEnd) {
						positionY = sweepEnd;
					}
				} else {

					positionY = sweepEnd;

					int slotSize = slotWidth(iconIds[iconIndex]);
					markSlot(iconIds[iconIndex]);

					switch (iconVisible) {
					case 0:
						sequenceTimer -= frameDelta;
						if (sequenceTimer <= 0) {
							// Starting at screenWidth + slotSize puts the icon wholly off the
							// right edge.
							iconX = screenWidth + slotSize;
							iconVisible++;
						}
						break;
					case 1:
						// stepOffset advances 160/1024 table entries per tick and stops at entry
						// 128 of the 512-entry masked table.
						stepOffset += frameDelta * 160;
						if ((stepOffset >> 10) >= 128) {
							stepOffset = 128 << 10;
							sequenceTimer = 3500;
							iconVisible++;
						}

						// Table values act as fractions of 256. An entry of 256 puts the icon at
						// the centre, and smaller entries push it right by up to (screenWidth +
						// slotSize) / 2.
						iconX = (screenWidth >> 1) + ((256 - sineTable[(stepOffset >> 10) & 511]) * (screenWidth + slotSize >> 1) >> 8);
						nextRandom();
						nextRandom();
						break;
					case 2:
						iconX = (screenWidth >> 1);

						sequenceTimer -= frameDelta;
						if (sequenceTimer < 0) {
							iconVisible++;
						}
						break;
					case 3:
						stepOffset -= frameDelta * 160;

						if ((stepOffset >> 10) < 0) {
							stepOffset = 0;
							iconVisible++;
						}

						// Mirror of the slide-in: as stepOffset falls the icon moves left of
						// centre and out.
						iconX = (screenWidth >> 1) - ((256 - sineTable[(stepOffset >> 10) & 511]) * (screenWidth + slotSize >> 1) >> 8);

						nextRandom();
						nextRandom();
						break;
					case 4:

						// Only icons 0 and 1 are shown. After the second, wait 1500 ticks, then
						// send the select key to leave.
						if (iconIndex >= 1) {
							iconVisible++;
							sequenceTimer = 1500;
						} else {
							iconIndex++;
							iconVisible = 1;
							stepOffset = 0;
							iconX = screenWidth + slotWidth(iconIds[iconIndex]);
						}

						break;

					case 5:
						sequenceTimer -= frameDelta;

						if (sequenceTimer < 0) {
							instance.keyPressed(packedData[10] - 10);
						}
						break;
					}
				}
			}

			finished = true;
			return true;
		}

		if (exitRequested2) {
			return false;
		}

		if (isKeyHeld(57)) {
			int lineHeight2 = fontHeight(5) + 6;

			if (menuState == 5)
				lineHeight2 = fontHeight(5) + 6;

			int dxl = (dragStartY - pointerY);

			// A drag under 5 pixels either way counts as a tap. Once scrolling has started it
			// continues regardless.
			if ((dxl <= -5 || dxl >= 5) || scrolling) {
				if (!scrolling) {
					scrollAnchor = lineHeight;
				}

				// Offsets are pixels shifted left by 10. dragSpeed is the change from the previous
				// offset, which the glide below uses after release.
				dragSpeed = scrollAnchor + (dxl << 10) - lineHeight;
				lineHeight = scrollAnchor + (dxl << 10);

				// Clamp to rowCount - spareCount rows; e.g. 20-pixel rows, 10 rows and 6 visible
				// give at most 80 << 10 = 81920.
				if (lineHeight > (rowCount - spareCount) * lineHeight2 << 10)
					lineHeight = (rowCount - spareCount) * lineHeight2 << 10;
				if (lineHeight < 0)
					lineHeight = 0;

				scrolling = true;
			}

			if (scrolling) {

				// Move the cursor so it stays among the rows currently scrolled into view.
				while ((cursorRow * lineHeight2 << 10) < lineHeight)
					cursorRow++;

				while (((cursorRow + 1) * lineHeight2 << 10) - lineHeight > (spareCount) * lineHeight2 << 10)
					cursorRow--;

			} else {
				hitTestTouch();
			}

		} else if (dragging) {
			hitTestTouch();
		}

		// keep the list scrolling with decaying speed after release
		if (!scrolling && !isKeyHeld(57) && dragSpeed != 0) {
			byte rev = 10;
			animTicks += frameDelta;

			while (true) {
				if (animTicks <= 10) {
					break;
				} else {
					animTicks -= rev;
					lineHeight += dragSpeed;

					// Each 10-tick step scrolls by dragSpeed, then keeps 920/1024 of it, about
					// 90%; e.g. 10240 becomes 9200. Below 10 in either direction the glide stops.
					// Ticks under one step carry over to the next frame.
					dragSpeed = (dragSpeed * 920) >> 10;
					if (dragSpeed > -10 && dragSpeed < 10) {
						dragSpeed = 0;
					}

					int lineHeight2 = fontHeight(5) + 6;

					if (menuState == 5)
						lineHeight2 = fontHeight(5) + 6;

					if (lineHeight > (rowCount - spareCount) * lineHeight2 << 10)
						lineHeight = (rowCount - spareCount) * lineHeight2 << 10;

					if (lineHeight < 0)
						lineHeight = 0;

				}
			}
		}

		if (hasFocus == false)
			animTick2 = menuFocus;
		else {
			if (menuState == 1) {
				// dragDistance is turned into whole font lines and added to the position held when
				// focus began, then clamped to 0..maxListPosition.
				int itemsibleslot = dragDistance / fontHeight(5);

				menuFocus = animTick2 + itemsibleslot;

				if (menuFocus < 0) {
					menuFocus = 0;
					animTick2 = 0;
				}

				if (menuFocus > maxListPosition) {
					menuFocus = maxListPosition;
					animTick2 = maxListPosition;
				}
			}
		}



		// Keep cursorRow inside firstVisible .. firstVisible + spareCount - 1.
		while (firstVisible > cursorRow)
			firstVisible--;

		while (firstVisible + spareCount <= cursorRow)
			firstVisible++;

		updateCursor();
		updateMoveAnimation();

		finished = true;

		return true;

	}

	private static boolean hitTestTouch() {
		int x = pointerX;
		int y = pointerY;
		// Only taps between the list top and screenHeight - 34 - screenHeight / 8 can hit a row.
		if (x >= 0 && x < screenWidth && y >= getCurrentSelection() && y < screenHeight - 34 - (screenHeight >> 3)) {
			int lineHeight2 = fontHeight(5) + 6;

			if (menuState == 5) {
				lineHeight2 = fontHeight(5) + 6;
			}

			if (y + lineHeight2 < getCurrentSelection())
				return false;

			int listHeight = rowCount * lineHeight2;

			// a short list is drawn vertically centred
			if (listHeight < screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection())
				y -= ((screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) >> 1) - (listHeight >> 1);

			// lineHeight holds the scroll offset with 10 fraction bits; >> 10 turns it back into
			// pixels.
			int n = y + (lineHeight >> 10);

			int i = (n - getCurrentSelection()) / lineHeight2;

			if (i >= 0 && i < rowCount && n - getCurrentSelection() > 0) {
				// Only rows whose third item field is 0 can take the cursor.
				if (packedData[2500 + (cellKinds[i] << 2) + 2] == 0) {
					cursorRow = i;

					if (packedData[2500 + (cellKinds[i] << 2) + 0] == 5 && cellKinds[i] == 8)
					{

						if (isKeyHeld(57)) {
							int i1, i2;

							i1 = textWidth(5,
									(new StringBuffer()).append(labels[packedData[2500 + (cellKinds[i] << 2) + 3]]).append(" : ").toString());

							// The label and a slider getDefaultWidth() wide are centred together;
							// i2 is the slider's left edge.
							i2 = (screenWidth >> 1) - ((i1 + getDefaultWidth()) >> 1) + i1;

							int b = saveData[2];

							if ((pointerX) >= (i2 - i1) && (pointerX) < i2)
								b = 0;
							else if ((pointerX) >= i2 && (pointerX) < i2 + getDefaultWidth())
								b = ((pointerX - i2) * 8 / getDefaultWidth() + 1) << 3;

							if (b != saveData[2]) {
								saveData[2] = (byte) b;
								adjustVolume(0, 0);

							}
						}
						// A slider row never counts as a selection, so tapping it only changes the
						// value.
						return false;
					}
					return true;
				}

			}
		}
		return false;
	}

	private static boolean showDialog(int id) {

		setClipRect(0, 0, screenWidth, screenHeight);

		// Returns true, meaning the caller may act now, when a dialog is already open or the
		// item's second field is not 1. Otherwise it opens the confirmation and returns false, so
		// the action waits.
		if (dialogOpen == true || packedData[2500 + (id << 2) + 1] != 1)
			return true;

		dialogOpen = true;

		confirmItem = id;
		previousDialogId = currentMenu;
		String s;
		switch (id) {
		case 11:
			s = labels[52];
			break;
		case 5:
			s = labels[50];
			break;
		case 13:
			s = labels[51];
			break;
		case 7:
			s = labels[53];
			break;
		case 29:
			s = labels[54];
			break;
		default:
			s = null;
		}

		statusText = s;

		if (s == null) {
			statusText = formatLabel(labels[4], labels[packedData[2500 + (id << 2) + 3]], 1);
		}

		layoutText(5, (new StringBuffer("\026")).append(statusText).toString(), screenWidth >> 4, getCurrentSelection(), screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
				screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection(), 5, 5, 15,
				false);

		setSelection(-1, false);
		cursorPos = 0;

		return false;

	}

	private static void runAction(int id, int displayType) {

		// Items are four shorts from 2500: type, parameter, a field that must be 0 for a row to be
		// picked, and a label index. Type 1 pushes screen j, 4 toggles saveData[j], 5 steps a
		// slider, and 2 and 3 run the id-specific actions below after any confirmation.
		int i = packedData[2500 + (id << 2) + 0];
		int j = packedData[2500 + (id << 2) + 1];



		if (displayType == 1 && id == 17)
			checkSplashUrl();

		if (i == 1 && displayType == 1)
			pushScreen(j);

		if (i == 4 && displayType == 1) {
			// Flips the option between 0 and 1.
			saveData[j] = (byte) (1 - saveData[j]);

			loadOptions();
			if (j == 0)
				refreshSound();

			if (j == 1 && saveData[1] != 0) {
				vibrate(300);
			}

			handleAction(j);
		}

		if (i == 5) {

			if (displayType == 1)
				adjustVolume(j, 100);

			if (displayType == 2)
				adjustVolume(j, 1);

			if (displayType == 3) {
				adjustVolume(j, -1);
			}

			if (j == 0 && saveData[j] == 0)
				refreshSound();

			loadOptions();
			handleAction(j);

		}

		if (i == 2 && displayType == 1) {
			if (showDialog(id)) {
				int slotMinusId = id;

				if (id == 12) {
					exitRequested2 = true;
				}

				if (slotMinusId == 5)
					activateTarget();

				if (slotMinusId == 14)
					popScreen();

				if (slotMinusId == 15) {
					// The confirm item runs the pending action again while dialogOpen is still
					// true, so showDialog returns true at once and the action executes instead of
					// opening a second dialog. dialogOpen is cleared only afterwards.
					runAction(confirmItem, 1);
					dialogOpen = false;
					setSelection(previousDialogId, false);
				}

				if (slotMinusId == 16) {
					dialogOpen = false;
					setSelection(previousDialogId, false);
				}

				if (slotMinusId == 11)
					clearAllRecords();
				if (slotMinusId == 7)
					resetAllRecords();

				if (slotMinusId == 9) {

					// A stored 0 becomes 32, so enabling sound never sets volume 0.
					saveData[2] = currentMode;
					if (saveData[2] == 0)
						saveData[2] = 32;
					saveData[0] = 1;
					setVolume(saveData[2]);
					loadSounds();
				}

			}
		}

		if (i == 3 && displayType == 1) {
			if (showDialog(id)) {
				int slotMinusId = id;
				showTooltip = false;
				lastItemType = -1;

				if (slotMinusId == 2) {
					updateScrollLimit(1);
					pushScreen(1);
				}

				if (slotMinusId == 32) {
					// Cycles 5, 6, 7, then back to 5.
					int op = saveData[4] + 1;
					if (op > 7)
						op = 5;
					saveData[4] = (byte) op;
				}

				if (slotMinusId == 13) {
					saveStageState();
					exitRequested2 = true;
					drawPending = true;
					gameOver2 = true;
				}

				if (slotMinusId == 11) {
					resetCounters();
					resetPair();
					clearAllStages();
					saveGameData(false);
					resetAllRecords();
				}

				if (slotMinusId == 12) {
					if (!stageDrawn)
						drawRandomStage();
					if (!creditsShown)
						setSelection(0, true);
					exitRequested2 = true;
				}

				if (slotMinusId == 33) {

					if (!stageDrawn)
						drawRandomStage();
					updateFrame();

					exitRequested2 = true;
				}

				if (slotMinusId == 29)
					startGame();

				if (slotMinusId == 1)
					pushScreen(7);

				if (slotMinusId == 30) {
					menuMode = 2;
					setFlags(true);
					resetMode();
					drawPending = true;
					exitRequested2 = true;
				}

				if (slotMinusId == 6)
				{
					pushScreen(19);
				}

				if (slotMinusId == 18) {
					gameMode = 0;
					menuMode = 1;

					if (slots[0].hasSave) {

						packedData[2618] = 0;
						packedData[2622] = 0;
						queueSlotOp(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (slotMinusId == 19) {
					gameMode = 1;
					menuMode = 1;

					if (slots[1].hasSave) {

						packedData[2618] = 0;
						packedData[2622] = 0;
						queueSlotOp(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (slotMinusId == 20) {
					gameMode = 2;
					menuMode = 1;

					if (slots[2].hasSave) {
						packedData[2618] = 0;
						packedData[2622] = 0;
						queueSlotOp(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (slotMinusId == 21) {
					gameMode = 3;
					menuMode = 1;

					if (slots[3].hasSave) {
						packedData[2618] = 0;
						packedData[2622] = 0;
						queueSlotOp(29, 3, 1);
						pushScreen(18);
					}

					else
						startGame();
				}

				if (slotMinusId == 22) {

					gameMode = 4;
					menuMode = 1;
					updateDayNumber();
					queueSlotOp(29, 3, 0);

					boolean nowPlay = true;

					if (slots[4].hasSave) {

						updateDayNumber();

						int slotOffset1 = 0;
						// On the same day, a completed slot blocks play, while an unfinished one
						// resumes with menuMode 2.
						if (slots[4].day == dayNumber) {
							slotOffset1 = 1;
						}

						// the daily game can be played once per day
						if (slots[4].completed && slotOffset1 != 0) {

							nowPlay = false;

						} else if (slotOffset1 != 0)
							menuMode = 2;
					}

					if (nowPlay) {
						startGame();
					} else {
						pushScreen(20);
					}

				}

				if (slotMinusId == 31)
				{
					// A gameMode of -1 falls back to difficulty to pick the screen.
					switch (gameMode == -1 ? difficulty : gameMode)
					{
					case 0:
						pushScreen(13);
						break;
					case 1:
						pushScreen(14);
						break;
					case 2:
						pushScreen(15);
						break;
					case 3:
						pushScreen(16);
						break;
					case 4:
						pushScreen(17);
						break;
					}

				}

			}
		}
	}

	private static void handleKeyInput(int key) {

		if (menuState == 2 && matchesKey(key, 131084) == false && hoverIndex >= 0)
		{
			// A tap in the 36 by 34 pixel bottom-right corner leaves the list.
			if (matchesKey(key, 57) && ((pointerY > screenHeight - 34 && pointerX > screenWidth - 36) == true))
			{
				resetKeyState();
				leaveList();
			}
		}

		if (!scrolling
				&& matchesKey(key, 57)) {

			if (currentMenu == 0 && (menuState == 0 || menuState == 5) && menuState != 2) {

				// Taps on the top or bottom list edge become a full press and release of keys 58
				// and 59, and end the handling.
				if (isCursorAtTop()) {
					instance.keyPressed(58);
					instance.keyReleased(58);
					return;
				}

				if (isCursorAtBottom()) {
					instance.keyPressed(59);
					instance.keyReleased(59);
					return;
				}
			}

			// taps on the soft-key bar at the bottom of the screen
			if (pointerY > screenHeight - 34 && (hitTestTouch() == false || dialogOpen == true)) {

				boolean isMatic = (dialogOpen == false && (menuState == 0 || menuState == 5));

				// The left soft key is the 36-pixel corner; it is ignored on a list screen with no
				// dialog open.
				if (pointerX < 36 && isMatic == false)
					instance.keyPressed(62);

				if (pointerX >= screenWidth - 36)
					instance.keyPressed(63);

				if (currentMenu == 0 && menuState != 2) {

					if (pointerOnSide(1))
						instance.keyPressed(61);

					if (pointerOnSide(0))
						instance.keyPressed(60);
				}

			} else {

				if (pointerOnSide(1))
					instance.keyPressed(61);
				else if (pointerOnSide(0))
					instance.keyPressed(60);
				else if (dialogOpen == false && (menuState == 0 || menuState == 5)) {

					if (hitTestTouch()) {

						// A tap on a selectable row acts as the select key, the same code the
						// intro sends when it ends.
						instance.keyPressed(packedData[10] - 10);

						return;
					}

				}
			}

			if (menuState == 4) {
				instance.keyPressed(packedData[10] - 10);
			}

		}

		// Cleared after every key so the next touch starts fresh; a tap that ended a scroll
		// skipped all handling above.
		scrolling = false;

	}

}
