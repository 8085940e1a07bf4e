import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Key events are queued by the input callbacks and consumed in processInput(). Almost all state is
 * static, so only one screen instance is expected.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static int[] palette;
	/**
	 * Chunk type names from the PNG format.
	 */
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] imageData = new byte[169232];
	private static int bufferLength = 0;
	private static int bitPosition = 0;
	private static Player musicPlayer;
	private static int volumeLevel = 100;
	private static Object[] cachedObjects;
	private static int screenWidth;
	private static int screenHeight;
	private static int tickCount;
	private static int hoverIndex = -1;
	private static int clipX2;
	private static int clipW2;
	private static int clipH2;
	private static int clockMs;
	private static int accumulatedTicks;
	private static int frameDelta;
	private static boolean blinkState;
	private static int blinkTimeMark;
	/**
	 * Key codes are stored shifted by 10. Codes -10 to 64 become indexes 0 to 74 of flagTable.
	 */
	private static int[] eventQueue = new int[4];
	private static byte[] saveData;
	private static byte[] dataBlock;
	private static short[] packedData;
	private static int[] constTable;
	private static int pointerX;
	private static int pointerY;
	private static int pressX;
	private static int pressY;
	private static boolean pointerUpdated;
	private static DataInputStream resourceStream;
	private static String[] labels = new String[204];
	private static boolean pointerPending = false;
	private static boolean pointerDragging;
	private static int dragDistance;
	/**
	 * Queue of pending key events. It is reset once 19 events are waiting, so slot 19 is never
	 * written.
	 */
	private static int[] keyCodes = new int[20];
	private static boolean[] flagTable = new boolean[75];
	private static boolean[] keyPressedFlags = new boolean[20];
	private static int keyCount = 0;
	private static boolean inputPending;
	private static boolean hasFocusOrder = false;
	private static boolean needsRepaint;
	private static boolean compact;
	private static boolean hasDragLayer;
	private static int lastInputTime;
	private static Object lock = new Object();
	private static boolean exitRequested2;
	private static boolean fireOnHide;
	private static boolean dialogOpen;
	private static boolean menuOpen;
	private static boolean hasSelection;
	private static int[] screenStack = new int[5];
	private static int[] menuEntries = new int[9];
	private static int screenDepth;
	private static int menuSelection;
	private static int menuCount;
	private static int menuMode;
	private static int gameState;
	private static int visibleRows;
	private static int menuScroll;
	private static int dialogSelection;
	private static boolean focusEnabled;
	private static Effect[] sprites;
	private static int shortcutCount;
	private static int marginLeft;
	private static int marginRight;
	private static int marginBottom;
	private static int marginTop;
	private static boolean keyHandled;
	private static boolean focusHandled;
	private static int areaLeft;
	private static int areaRight;
	private static int areaTop;
	private static int areaBottom;
	private static int itemCount;
	private static MenuItem[] items;
	private static boolean focusShown;
	private static int focusedItem;
	private static boolean isLocked;
	private static boolean horizontalNavigation;
	private static boolean verticalOnly;
	private static boolean inputLocked;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int edgeMargin;
	private static int scrollPosition;
	private static int scrollMode;
	private static boolean scrollDragging;
	private static int savedScrollPosition;
	private static int savedPointerY;
	private static int pageCount;
	private static int dialogOptionCount;
	private static int scrollAreaX;
	private static int scrollAreaY;
	private static int scrollAreaWidth;
	private static int scrollAreaHeight;
	private static int currentPage;
	private static int[] dictionaryIndex;
	private static short[] charTable;
	private static int[] charBuffer;
	private static boolean active;
	private static boolean creditsShown;
	
	// Reads byteCount bytes as big-endian ints; the passed array is not used.
	private static int[] readIntArray(int resId, int offset, int byteCount, int[] target)
	{
	 int[] result = new int[byteCount >> 2];
	 byte[] bytes = loadBlock(resId, offset, byteCount, null);
	 
	 for(int i = 0; i < byteCount; i += 4)
		result[i >> 2] = (bytes[i] & 255) << 24 | (bytes[i + 1] & 255) << 16 | (bytes[i + 2] & 255) << 8 | bytes[i + 3] & 255;
	 
	 return result;
	}
	
	private static void vibrate(int duration)
	{
		// Vibration happens only while saveData[1] is nonzero.
		if(saveData[1] != 0) GameMIDlet.display.vibrate(duration);
	}
	
	private static void clearStrings(int group)
	{
		// packedData[1330 + group] up to packedData[1331 + group] is the range of label indexes
		// that belongs to a group.
		for(int i = packedData[1330 + group]; i < packedData[1330 + (group + 1)]; i++) labels[i] = null;
	}
	
	private static void loadStrings(int group)
	{
		// A null first slot is taken to mean the whole group is unloaded. Otherwise the group is
		// not read again.
		if(labels[packedData[1330 + group]] == null)
		try
		{
	        // The group's strings are stored one after another as UTF strings, starting at offset
	        // constTable[group]. Read failures are ignored.
	        openResource("l", constTable[group]);
	
	        for(int i = packedData[1330 + group];
	                 i < packedData[1330 + (group + 1)];
	                 ++i) labels[i] = resourceStream.readUTF();
			closeResource();
		}
		catch(Exception ex) { }
	}
	
	/**
	 * Only the first occurrence of "%index" is replaced. For example, ("Level %1", "3", 1) gives
	 * "Level 3".
	 */
	private static String replacePlaceholder(String text, String value, int index)
	{
	    String s1 = "%" + index;
	    int i = text.indexOf(s1);
	    if(i == -1) return text;
	    String s3 = text.substring(0, i);
	    String s4 = text.substring(i + s1.length(), text.length());
	    text = s3 + value + s4;
	    
	    return text;
	}
	
	private static String replacePlaceholders(String text, String[] replacements)
	{
	    // Placeholders are numbered from 1, so replacements[0] fills "%1".
	    for(int i = 0; i < replacements.length; ++i) text = replacePlaceholder(text, replacements[i], i + 1);
	    
	    return text;
	}
	
	public final void pointerDragged(int x, int y)
	{
        pointerDragging = true;
        // This is positive when the pointer has moved up from where it was pressed.
        dragDistance = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerPending = true;
	}

	public final void pointerPressed(int x, int y)
	{
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerPending = true;
        dragDistance = 0;
        // A press outside the screen updates the position but queues no key.
        if(pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight) return;
        // A pointer press is queued as key 47, which is stored as 57. That is why 57 stands for
        // the pointer in processInput().
        keyPressed(47);
	}

	public final void pointerReleased(int x, int y)
	{
        pointerX = x;
        pointerY = y;
        pointerPending = true;
        pointerDragging = false;
        dragDistance = 0;
        if(pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight) return;
        keyReleased(47);
	}

	private static void resetKeyState() {
		keyCount = 0;

		// Held keys are dropped as well. A release that arrives later for a dropped key is ignored
		// because its flag is false.
		for(int i = 0; i < 75; ++i) flagTable[i] = false;

		pointerX = -1;
		pointerY = -1;
		pressX = -1;
		pressY = -1;
	}

	// Key codes are queued shifted by 10 so that negative soft key codes fit the tables.
	public final void keyPressed(int keyCode)
	{
        // The time and notifyAll() record activity and wake any thread waiting on lock. Releases
        // do neither.
        lastInputTime = (int)System.currentTimeMillis();
        synchronized(lock)
        {
            lock.notifyAll();
        }
        
        // Codes below -10, or 65 and above, are dropped because they would fall outside flagTable.
        if(!(keyCode + 10 >= 75 | keyCode < -10))
        {
            inputPending = true;
            // When the queue is full, it and all held-key state are discarded instead of
            // overflowing keyCodes.
            if(keyCount >= 19) resetKeyState();
            keyCodes[keyCount] = keyCode + 10;
            keyPressedFlags[keyCount] = true;
            ++keyCount;
        }
	}

	public final void keyReleased(int keyCode)
	{
        if(!(keyCode + 10 >= 75 | keyCode < -10))
        {
            inputPending = true;
            if(keyCount >= 19) resetKeyState();
            keyCodes[keyCount] = keyCode + 10;
            keyPressedFlags[keyCount] = false;
            ++keyCount;
        }
	}
	
	private static void processInput()
	{
		int key;
		if(pointerPending)
        {
            pointerPending = false;
            // pointerUpdated is true for exactly one pass after any pointer event.
            pointerUpdated = true;
        }
        else pointerUpdated = false;

        for(int i = 0; i < keyCount; i++)
        {
            key = keyCodes[i];
            if(keyPressedFlags[i])
            {
                flagTable[key] = true;
                if(scrollMode != 0)
                {
                    if(scrollMode == 0) continue;
                    boolean consumed = false;
                    if((scrollMode & 1) == 1) {
						// Scroll mode bit 1 lets keys 68 and 69 scroll the text and consume the
						// key.
						if (matchesKey(key, 68)) {
							scrollText(4);
							consumed = true;
						} else if (matchesKey(key, 69)) {
							scrollText(2);
							consumed = true;
						}
                    }

                    if(!consumed && (scrollMode & 2) == 2 && matchesKey(key, 57))
                    {
                        scrollDragging = false;
                        // Scroll mode bit 2 lets a pointer press inside the scroll area record the
                        // start of a drag. Dragging is enabled only when the cursor is at neither
                        // the top nor the bottom.
                        if(pointerX > scrollAreaX && pointerY > scrollAreaY && pointerX < scrollAreaX + scrollAreaWidth && pointerY < scrollAreaY + scrollAreaHeight)
                        {
                            if(!isCursorAtBottom() && !isCursorAtTop()) scrollDragging = true;
                            savedScrollPosition = scrollPosition;
                            savedPointerY = pointerY;
                        }
                    }
                    if(consumed) continue;
                }

                keyHandled = false;
                focusHandled = false;
                if(matchesKey(key, 57)) pressPointer();
                else if(!inputLocked && !isLocked && itemCount > 0)
                {
                    boolean shortcut = false;
                    for(int k = 0; k < shortcutCount; k++)
                    {
                        if(matchesKey(key, 0))
                        {
                            dispatchAction(findIndexById(0), 0, 0);
                            shortcut = true;
                        }
                    }

                    if(shortcut)
                    {
                        keyHandled = true;
                        resetKeyState();
                    }
                    else if(focusEnabled)
                    {
                        // This is captured before focus is shown. The key that first reveals the
                        // focus therefore does not also move or activate it.
                        boolean hadFocus = focusedItem != -1;
                        if(focusShown && focusedItem == -1) setFocus(0);
                        if(!focusShown)
                        {
                            setActive(true);
                            if(focusedItem == -1) redrawIfDirty(0);
                        }
                        boolean done = false;
                        if(hadFocus)
                        {
                            if(matchesKey(key, 72))
                            {
                                dispatchAction(focusedItem, 0, 0);
                                done = true;
                            }
                            else if(focusedItem != -1 && items[focusedItem].kind == 1)
                            {
                                // On an item of kind 1, the left and right groups act on the item
                                // instead of moving the focus.
                                if(matchesKey(key, 131076))
                                {
                                    dispatchAction(focusedItem, 1, 0);
                                    done = true;
                                }
                                else if(matchesKey(key, 131078))
                                {
                                    dispatchAction(focusedItem, 2, 0);
                                    done = true;
                                }
                            }
                            if(!done)
                            {
                                int dx = 0;
                                int dy = 0;
                                if(matchesKey(key, 131076) && horizontalNavigation) dx--;
                                if(matchesKey(key, 131078) && horizontalNavigation) dx++;
                                if(matchesKey(key, 131072)) dy--;
                                if(matchesKey(key, 131074)) dy++;
                                if(dx != 0 || dy != 0)
                                {
                                    int nearest = -1;
                                    int fromX;
                                    int fromY;
                                    int fromWidth;
                                    int fromHeight;
                                    if(focusedItem != -1)
                                    {
                                        fromX = getScreenX(focusedItem);
                                        fromY = getScreenY(focusedItem);
                                        fromWidth = items[focusedItem].width;
                                        fromHeight = items[focusedItem].height;
                                    }
                                    else
                                    {
                                        // With nothing focused, navigation starts from a 1x1 box
                                        // at the pointer.
                                        fromX = getPointerX();
                                        fromY = getPointerY();
                                        fromHeight = 1;
                                        fromWidth = 1;
                                    }

                                    // For each side, these keep the largest distance from the area
                                    // edge to a visible, solid item that lies outside the view.
                                    // Only items overlapping the area on the other axis count.
                                    marginLeft = 0;
                                    marginRight = 0;
                                    marginBottom = 0;
                                    marginTop = 0;

                                    // Distances of items lying outside the view, for scrolling
                                    for(int n = 0; n < itemCount; n++) if(items[n].visible && items[n].solid)
                                    {
                                        int itemX = getItemX(n);
                                        int itemY = getItemY(n);
                                        int itemWidth = items[n].width;
                                        int distance;
                                        if(itemY + items[n].height > areaTop && itemY < areaBottom)
                                        {
                                            if(itemX < viewX && itemX > areaLeft)
                                            {
                                                if((distance = itemX - areaLeft) > marginLeft) marginLeft = distance;
                                            }
                                            else if(itemX > viewX + viewWidth && itemX < areaRight
                                                    && (distance = areaRight - itemX) > marginRight) marginRight = distance;
                                        }

                                        if(itemX + itemWidth > areaLeft && itemX < areaRight)
                                        {
                                            if(itemY < viewY && itemY > areaTop)
                                            {
                                                if((distance = itemY - areaTop) > marginTop) marginTop = distance;
                                            }
                                            else if(itemY > viewY + viewHeight && itemY < areaBottom
                                                    && (distance = areaBottom - itemY) > marginBottom) marginBottom = distance;
                                        }
                                    }

                                    for(int n = 0; n < itemCount; n++)
                                    {
                                        if(n == focusedItem) continue;
                                        if(!items[n].focusable) continue;
                                        int itemX = getScreenX(n);
                                        int itemY = getScreenY(n);
                                        int itemWidth = items[n].width;
                                        int itemHeight = items[n].height;
                                        // Passing x 0 and width 1 for both boxes means only
                                        // vertical distance decides the choice.
                                        if(verticalOnly)
                                            nearest = chooseNearest(0, dy, 0, fromY,
                                                                  1, fromHeight,
                                                                  0, itemY,
                                                                  1, itemHeight,
                                                                  n, nearest);
                                        else
                                            nearest = chooseNearest(dx, dy, fromX,
                                                                  fromY, fromWidth, fromHeight,
                                                                  itemX, itemY,
                                                                  itemWidth, itemHeight,
                                                                  n, nearest);
                                    }

                                    // Bits 24 to 27 of the result are cleared before it is used as
                                    // an item index.
                                    if(nearest != -1) setFocus(nearest & 0xF0FFFFFF);
                                }
                            }
                        }
                    }
                }

                // The key still reaches the menu and dialog handling when focus did not take it.
                // It also does so when nothing is focused and focus handling did not claim it.
                if(!keyHandled || focusedItem == -1 && !focusHandled)
                {
                    if(!hasDragLayer)
                    {
                        if(!exitRequested2)
                        {
                            if(dialogOpen)
                            {
                                if(matchesKey(key, 131082)) executeCommand(15, 1);
                                if(matchesKey(key, 131084)) executeCommand(16, 1);
                                if(matchesKey(key, 68) && --dialogSelection < 0) dialogSelection = 0;
                                if(matchesKey(key, 69) && ++dialogSelection >= dialogOptionCount - 1) dialogSelection = dialogOptionCount - 1;
                            }
                            else if(fireOnHide)
                            {
                                if(menuOpen && matchesKey(key, 131086))
                                {
                                    fireOnHide = false;
                                    unloadGroup(1);
                                    clearStrings(1);
                                    refreshScreen();
                                    resetKeyState();
                                }
                            }
                            else
                            {
                                switch(menuMode)
                                {
                                    case 0:
                                    case 5:
                                    {
                                        int step = 0;
                                        if(matchesKey(key, 68)) step = -1;
                                        if(matchesKey(key, 69)) step = 1;
                                        // Skip entries that cannot be selected
                                        while(step != 0)
                                        {
                                            // The blink restarts so the cursor is visible right
                                            // after it moves.
                                            blinkState = true;
                                            blinkTimeMark = clockMs;
                                            // Selection wraps around at both ends.
                                            if((menuSelection += step) < 0) menuSelection = menuCount - 1;
                                            if(menuSelection >= menuCount) menuSelection = 0;
                                            // menuScroll is row offset times row height with 10
                                            // fractional bits. For a row height of 20, row 3 gives
                                            // 60 << 10 = 61440.
                                            int firstVisible = menuScroll / getRowHeight() >> 10;
                                            int lastVisible = firstVisible + visibleRows;
                                            if(menuSelection <= firstVisible) menuScroll = menuSelection * getRowHeight() << 10;
                                            if(menuSelection >= lastVisible) menuScroll = (menuSelection - visibleRows + 1) * getRowHeight() << 10;
                                            if(packedData[2500 + ((menuEntries[menuSelection] << 2) + 2)] == 0) step = 0;
                                        }
                                        int entry = menuEntries[menuSelection];
                                        if(!matchesKey(key, 131082) && !matchesKey(key, 71) && !matchesKey(key, 70)) break;
                                        // The key sets the action: group 131082 gives 1, key 71
                                        // gives 2 and key 70 gives 3.
                                        int action = 1;
                                        if(!matchesKey(key, 131082))
                                        {
                                            if(matchesKey(key, 71)) action = 2;
                                            else if(matchesKey(key, 70)) action = 3;
                                        }
                                        executeCommand(entry, action);
                                        break;
                                    }
                                    case 1:
                                    {
                                        int screenType = 0;
                                        if(hasSelection && screenDepth >= 0) screenType = screenStack[screenDepth];
                                        // Only screen type 6 reacts to keys here. The continue
                                        // below also skips the back-key handling.
                                        if(screenType != 6) break;
                                        if(matchesKey(key, 69))
                                        {
                                            if(currentPage < pageCount - 1) scrollText(2);
                                        }
                                        else if(matchesKey(key, 68))
                                        {
                                            if(currentPage > 0 || scrollPosition > 0) scrollText(4);
                                        }
                                        else if(matchesKey(key, 131084)) goBack();
                                        else if(matchesKey(key, 131082))
                                        {
                                            if(screenType == 6) confirmPage();
                                            else confirmSelection();
                                        }
                                        continue;
                                    }
                                    case 2:
                                        if(screenDepth >= 0)
                                        {
                                            switch(screenStack[screenDepth])
                                            {
                                                case 19:
                                                case 21:
                                                case 22:
                                                    if(matchesKey(key, 131080)) activateScreenAction();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if(matchesKey(key, 68) || matchesKey(key, 69))
                                        {
                                            blinkState = true;
                                            blinkTimeMark = clockMs;
                                        }
                                        // Other keys on these screens are not passed on to the
                                        // back-key handling below.
                                        continue;
                                    default:
                                        break;
                                }
                                // Back at the root screen runs command 12 or 5 depending on
                                // compact. Deeper screens run command 14.
                                if(matchesKey(key, 131084))
                                {
                                    if(screenDepth == 0)
                                    {
                                        if(compact) executeCommand(12, 1);
                                        else executeCommand(5, 1);
                                    }
                                    else executeCommand(14, 1);
                                }
                            }
                        }
                    }
                    else handleOverlayPress(key);
                }
            }
            else
            {
            	// A release is processed only if its press was recorded, so releases left over
            	// after a reset do nothing.
            	if(flagTable[key])
            	{
            		flagTable[key] = false;
                    keyHandled = false;
                    if(matchesKey(key, 57)) releasePointer();
                    else handleFocusKeyRelease(key);

                    if(!keyHandled || focusedItem == -1)
					{
                        if(!hasDragLayer) handleMenuKeyRelease(key);
                        else if(matchesKey(key, 57))
                        {
                            if(creditsShown || active) advanceState();
                            handlePointer(creditsShown, pointerX, pointerY);
                        }
					}
                }
            }
        }

        // Every queued event has been handled, so the queue is emptied for the next pass.
        keyCount = 0;
	}
	
	// Codes of 65536 and above name a group of keys: count in the high half, offset into packedData in the low half.
	private static boolean isKeyHeld(int keyCode)
	{
        if(keyCode >= 65536)
        {
            for(int i = 0; i < keyCode >> 16; ++i)
            {
                short key;
                if((key = packedData[(keyCode & 65535) + i]) < 75
                 && flagTable[key]) return true;
            }
        }
        else if(keyCode < 75 && flagTable[keyCode]) return true;
        return false;
	}
	
	private static boolean matchesKey(int key, int keyFilter)
	{
        // Group codes are decoded the same way as in isKeyHeld(), but keys are compared against
        // the stored codes directly.
        if(keyFilter < 65536) return key == keyFilter;
        else for(int i = 0; i < keyFilter >> 16; ++i) if(packedData[(keyFilter & 65535) + i] == key) return true;
        return false;
	}
	
	private void requestRepaint()
	{
        needsRepaint = false;
        hasFocusOrder = true;
        repaint();
        // serviceRepaints() waits until the pending paint has finished before returning.
        serviceRepaints();
	}
}
