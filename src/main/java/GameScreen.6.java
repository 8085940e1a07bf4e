import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
        extends GameCanvas implements Runnable, CommandListener
{
    private static int[] palette;
    private static int bitPos;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] dataBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[169232];
    private static int readPos;
    private static int readLimit;
    private static byte[] outputBuffer = new byte[169232];
    private static int writePos;
    private static int writeLimit;
    private static int resourceOffset = 0;
    private static byte[] resourceData;
    private static Player player;
    private static Object[] objectCache;
    private static boolean soundLoaded = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCount;
    private static int lastDirKey = -1;
    private static int lastKey = -1;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int frameTime;
    private static int lastTickTime;
    private static int currentTime;
    private static int elapsedTime;
    private static int frameDelay;
    private static byte[] settings;
    private static byte[] saveData;
    private static boolean showSoftKeys;
    private static byte displayMode;
    private static int pointerX;
    private static int pointerY;
    private static boolean paused = false;
    private static boolean pointerDown;
    private static int repaintFlags = 0;
    private static boolean running;
    private static boolean keyNavigation;
    private static Effect[] effects;
    private static int effectCount;
    private static int pinnedLeftOffset;
    private static int pinnedRightOffset;
    private static int pinnedBottomOffset;
    private static int pinnedTopOffset;
    private static boolean inputHandled;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int itemCount;
    private static MenuItem[] items;
    private static int[] drawOrder;
    private static boolean menuActive;
    private static int defaultIndex;
    private static int focusedIndex;
    private static boolean inputLocked;
    private static int pressedIndex;
    private static boolean columnMode;
    private static boolean navigationDisabled;
    private static int selectedIndex;
    private static boolean dragEnabled;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    // Draws the soft key icon for the given key in a bottom corner; returns false if the key has no icon.
    private static boolean drawSoftKeyIcon(boolean leftSide, int key)
    {
        int icon;
        if(showSoftKeys)
        {
            switch(key)
            {
                case 2:
                case 5:
                case 7:
                case 10:
                case 82:
                case 131:
                    icon = 17;
                    break;
                case 3:
                case 8:
                case 11:
                    icon = 16;
                    break;
                case 6:
                case 9:
                    icon = 15;
                    break;
                default:
                    icon = -1;
                    break;
            }
        }
        else
        {
            icon = -1;
        }

        if(icon == -1) return false;

        // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in Graphics anchor terms.
        int anchor = leftSide ? 36 : 40;

        int pressedIcon;
        switch(key)
        {
            case 2:
            case 5:
            case 7:
            case 82:
            case 131:
                pressedIcon = 20;
                break;
            case 3:
            case 8:
                pressedIcon = 19;
                break;
            case 6:
            case 9:
                pressedIcon = 18;
                break;
            default:
                pressedIcon = -1;
                break;
        }

        boolean touched = false;
        if(isKeyDown(57))
        {
            int areaHeight = 34;
            int areaX = 0;
            // Masking with 0xd keeps the horizontal anchor bits and 0x32 the vertical ones. The
            // touch area is a 36 by 34 pixel box in the matching screen corner.
            if((anchor & 0xd) != 4)
            {
                areaX = screenWidth - 36;
            }

            int areaY = 0;
            if((anchor & 0x32) != 16)
            {
                areaY = screenHeight - areaHeight;
            }

            touched = pointerX >= areaX && pointerY >= areaY
                    && pointerX < areaX + 36 && pointerY < areaY + areaHeight;
        }

        int x = 5;
        if((anchor & 0xd) == 8)
        {
            x = screenWidth - 5;
        }

        // The pressed image is used only for keys that have one.
        drawSprite(touched && pressedIcon != -1 ? pressedIcon : icon, x, screenHeight - 5, anchor, 0);
        return true;
    }

    private static void changeSetting(int setting, int delta)
    {
        if(setting == 0)
        {
            byte previous = settings[2];
            // A delta of exactly 100 toggles between silent and full volume.
            if(delta == 100)
            {
                if(settings[2] > 0)
                {
                    settings[2] = 0;
                }
                else
                {
                    settings[2] = 64;
                }
            }
            else if(delta > 0)
            {
                // Volume runs from 0 to 64 in steps of 8. Stepping past 64 wraps to 0 and stepping
                // below 0 wraps to 64. The result always fits in a byte.
                if((settings[2] += 8) > 64)
                {
                    settings[2] = 0;
                }
            }
            else if(delta < 0 && (settings[2] -= 8) < 0)
            {
                settings[2] = 64;
            }

            // settings[0] tracks whether the volume is nonzero.
            if(settings[2] == 0)
            {
                settings[0] = 0;
            }
            else
            {
                settings[0] = 1;
                startSound();
            }

            // Only a change between silent and audible marks the settings dirty.
            if(settings[2] == 0 && previous != 0 || settings[2] != 0 && previous == 0)
            {
                markDirty(2);
            }

            setVolume(settings[2]);
        }
    }

    // Clamps a value to the item's range, or wraps it around when the item wraps.
    private static int clampValue(int index, int value)
    {
        boolean wraps = items[index].values[1] != 0;
        int count = items[index].values[0];
        // Non-wrapping values are clamped to 0..count-1.
        if(!wraps)
        {
            int clamped = 0;
            if(value >= 0)
            {
                if(value > count - 1)
                {
                    return count - 1;
                }
                clamped = value;
            }
            return clamped;
        }

        if(value >= 0)
        {
            return value % count;
        }
        // For a negative value this brings it into 0..count-1 without a negative remainder, which
        // Java's % would give. With count 5: -1 gives 4, -5 gives 0 and -6 gives 4. A count of
        // zero divides by zero, so wrapping items need a positive count.
        return value - count * ((value + 1) / count - 1);
    }

    private static int getRoundedValue(int id)
    {
        int index = findItem(id);
        // Adding 512 before shifting rounds to the nearest step. 1536 (1.5) gives 2 and 1535 gives
        // 1.
        return clampValue(index, getCurrentValue(index) + 512 >> 10);
    }

    private static int getFirstItemTarget(int id)
    {
        int index = findItem(0);
        return clampValue(index, items[index].values[2] + 512 >> 10);
    }

    private static int getTargetValue(int index)
    {
        // The arithmetic shift rounds toward negative infinity, so -512 gives -1.
        return items[index].values[2] >> 10;
    }

    // Values are fixed point with 10 fractional bits; while dragging, the value follows the pointer.
    private static int getCurrentValue(int index)
    {
        MenuItem item = items[index];
        if(item.pressed && dragEnabled && item.values[12] == 0)
        {
            int delta;
            if(item.values[6] != 0)
            {
                delta = item.dragStartY - pointerY;
            }
            else
            {
                delta = item.dragStartX - pointerX;
            }

            // delta is the start position minus the current one, so moving the pointer up or left
            // raises the value. Dragging one full screen width changes it by values[10]; addSlider
            // sets that to 1024, one whole step.
            int value = item.values[5] + item.values[10] * delta / screenWidth;
            if(items[index].values[1] == 0)
            {
                // The largest in-range fixed-point value, one unit past the last step. With count
                // 4 it is 3073.
                int max = (items[index].values[0] << 10) - 1024 + 1;
                int overshoot = items[index].values[9];
                // Past either end the value is eased toward at most values[9] beyond the edge,
                // which addSlider sets to half a step. A long drag only stretches the value a
                // little further.
                if(value < 0)
                {
                    value = interpolate(0, -overshoot, -value, 1024);
                }
                else if(value > max)
                {
                    value = interpolate(max, max + overshoot, value - max, 1024);
                }
            }

            // Backdates the animation start by a full duration. Once the drag ends, the
            // interpolation on the last line is already finished and returns values[2]. The item
            // stays where the pointer left it until setItemValue starts a new animation.
            item.values[4] = currentTime - item.values[3];
            item.values[2] = value;
            return value;
        }

        return interpolate(item.values[5], item.values[2], currentTime - item.values[4], item.values[3]);
    }

    private static void setItemValue(int index, int value)
    {
        if(items[index].values[1] == 0)
        {
            // Only non-wrapping items are clamped here. A wrapping target can leave 0..count-1, so
            // the animation can run past the edge, and clampValue brings it back when it is read.
            int clamped = 0;
            if(value >= 0)
            {
                clamped = value > items[index].values[0] - 1 ? items[index].values[0] - 1 : value;
            }
            value = clamped;
        }

        // This must run before values[2] is overwritten, because getCurrentValue reads it as the
        // end point. The animation then restarts from wherever the item currently is, without a
        // jump.
        items[index].values[5] = getCurrentValue(index);
        items[index].values[2] = value << 10;
        items[index].values[4] = currentTime;
    }

    private static void decrementItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            // Steps from the target rather than the animated value, so repeated presses during an
            // animation add up.
            setItemValue(index, getTargetValue(index) - 1);
        }
    }

    private static void incrementItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            setItemValue(index, getTargetValue(index) + 1);
        }
    }

    private static void addSlider(int id, int count, boolean wrap, boolean vertical, int x,
            int offsetX, int offsetY, int y, int width, int height)
    {
        MenuItem item = new MenuItem();
        item.type = 1;
        item.id = 0;
        item.x = 0;
        item.y = y;
        item.width = width;
        item.height = height;
        item.text = "";
        item.mode = 1;
        item.flags = 5;
        item.horizontal = true;
        item.vertical = false;
        item.values = new int[14];
        item.values[0] = count;
        item.values[1] = wrap ? 1 : 0;
        item.values[2] = 0;
        item.values[5] = 0;
        item.values[8] = 0;
        // values layout: [0] step count, [1] wrap flag, [2] target and [5] start (both fixed
        // point), [3] animation duration, [4] animation start time, [6] vertical axis, [9]
        // overshoot, [10] drag scale, [12] nonzero blocks dragging.
        item.values[3] = 500;
        item.values[4] = 0;
        item.values[6] = 0;
        item.values[7] = 1024;
        item.values[10] = 1024;
        item.values[9] = 512;
        item.values[12] = 0;
        item.values[11] = 1;
        item.values[13] = 512;
        addItem(item, 20, false);
        // addItem copied the values, so the template's array is not needed any more.
        item.values = null;
    }

    // Phase 2 runs phase 0 first and then phase 1.
    private static void performAction(int index, int action, int phase)
    {
        if(index == -1) return;

        // Actions do their work only in phase 0. Phase 2 runs phase 0 and then carries on as phase
        // 1.
        if(phase == 2)
        {
            performAction(index, action, 0);
            phase = 1;
        }

        switch(action)
        {
            case 0:
                if(phase == 0)
                {
                    setItemFlag(index, 1, true);
                }
                return;
            case 1:
                if(phase == 0)
                {
                    decrementItem(items[index].id);
                }
                return;
            case 2:
                if(phase == 0)
                {
                    incrementItem(items[index].id);
                }
                return;
            default:
                return;
        }
    }

    private static void activateItem(int index)
    {
        if(items[index].enabled)
        {
            selectItem(index);
        }
    }

    private static void setMenuActive(boolean active)
    {
        if(menuActive != active)
        {
            menuActive = active;
            if(active && itemCount > 0)
            {
                refreshMenu();
                // When the menu opens with nothing focused, item 0 is selected if it exists.
                if(focusedIndex == -1)
                {
                    int index = findItem(0);
                    if(index != -1)
                    {
                        activateItem(index);
                    }
                }
            }
        }
    }

    private static int getScreenX(int index)
    {
        int x = getItemX(index);
        // The mask clears bits 24 to 27 of the index before it is used.
        if(!items[index & 0xf0ffffff].pinned)
        {
            return x;
        }
        // Pinned items are pushed outward. Those in the left half of the view move left by
        // pinnedLeftOffset, the others move right.
        if(x < viewX + (viewWidth >> 1))
        {
            return x - pinnedLeftOffset;
        }
        return x + pinnedRightOffset;
    }

    private static int getScreenY(int index)
    {
        int y = getItemY(index);
        if(!items[index & 0xf0ffffff].pinned)
        {
            return y;
        }
        // Same rule vertically: the top half moves up by pinnedTopOffset and the bottom half moves
        // down.
        if(y < viewY + (viewHeight >> 1))
        {
            return y - pinnedTopOffset;
        }
        return y + pinnedBottomOffset;
    }

    // Compares how close the centres of two candidates are to the reference along the main axis.
    private static int compareDistance(int pos, int size, int posA, int sizeA, int posB, int sizeB, int unusedAxis,
            int crossPos, int crossSize, int crossPosA, int crossSizeA, int crossPosB, int crossSizeB)
    {
        int offsetA = pos + (size >> 1) - (posA + (sizeA >> 1));
        int distA = offsetA < 0 ? -offsetA : offsetA;
        int offsetB = pos + (size >> 1) - (posB + (sizeB >> 1));
        int distB = offsetB < 0 ? -offsetB : offsetB;
        int crossOffsetA = crossPos + (crossSize >> 1) - (crossPosA + (crossSizeA >> 1));
        int crossDistA = crossOffsetA < 0 ? -crossOffsetA : crossOffsetA;
        int crossOffsetB = crossPos + (crossSize >> 1) - (crossPosB + (crossSizeB >> 1));
        int crossDistB = crossOffsetB < 0 ? -crossOffsetB : crossOffsetB;
        // The weight is distance over squared distance, scaled by 65536. It favours candidates in
        // line with the reference. At distance 10 with no cross offset the weight is 6553; with a
        // cross offset of 10 it drops to 3276. A higher weight wins, and -1 means A is preferred.
        int weightA = (distA << 16) / (distA * distA + crossDistA * crossDistA);
        int weightB = (distB << 16) / (distB * distB + crossDistB * crossDistB);
        if(weightA == weightB)
        {
            return 0;
        }
        if(weightA > weightB)
        {
            return -1;
        }
        return 1;
    }

    // Picks between the candidate and the best item found so far when moving focus in a direction.
    private static int pickNearer(int dirX, int dirY, int currentX, int currentY, int currentWidth, int currentHeight,
            int candidateX, int candidateY, int candidateWidth, int candidateHeight, int candidate, int best)
    {
        // A candidate counts only if it reaches past the current item in the direction of travel,
        // for example past its right edge when moving right. Disabled items are always rejected.
        if(dirX > 0 && candidateX + candidateWidth <= currentX + currentWidth
                || dirX < 0 && candidateX >= currentX
                || dirY > 0 && candidateY + candidateHeight <= currentY + currentHeight
                || dirY < 0 && candidateY >= currentY
                || !items[candidate & 0xf0ffffff].enabled)
        {
            return best;
        }

        if(best == -1)
        {
            return candidate;
        }

        int focused = focusedIndex;
        int focusedX = getScreenX(focused);
        int focusedY = getScreenY(focused);
        int focusedWidth = items[focused & 0xf0ffffff].width;
        int focusedHeight = items[focused & 0xf0ffffff].height;
        int candX = getScreenX(candidate);
        int candY = getScreenY(candidate);
        int candWidth = items[candidate & 0xf0ffffff].width;
        int candHeight = items[candidate & 0xf0ffffff].height;
        int bestX = getScreenX(best);
        int bestY = getScreenY(best);
        int bestWidth = items[best & 0xf0ffffff].width;
        int bestHeight = items[best & 0xf0ffffff].height;
        // In column mode horizontal position is ignored, so only vertical distance decides.
        if(columnMode)
        {
            focusedX = 0;
            candX = 0;
            bestX = 0;
            focusedWidth = 1;
            candWidth = 1;
            bestWidth = 1;
        }

        boolean candidateWins;
        if(dirY == 0)
        {
            candidateWins = compareDistance(focusedX, focusedWidth, candX, candWidth, bestX, bestWidth, 0,
                    focusedY, focusedHeight, candY, candHeight, bestY, bestHeight) == -1;
        }
        else if(dirX == 0)
        {
            candidateWins = compareDistance(focusedY, focusedHeight, candY, candHeight, bestY, bestHeight, 0,
                    focusedX, focusedWidth, candX, candWidth, bestX, bestWidth) == -1;
        }
        else
        {
            // For a diagonal direction the first accepted candidate is kept.
            candidateWins = false;
        }

        if(candidateWins)
        {
            return candidate;
        }
        return best;
    }

    private static void handleMenuKeys(int key)
    {
        if(navigationDisabled) return;

        if(!inputLocked && itemCount > 0)
        {
            boolean handled = false;
            for(int n = 0; n < effectCount; n++)
            {
                if(isKey(key, 0))
                {
                    performAction(findItem(0), 0, 1);
                    handled = true;
                }
            }

            if(handled)
            {
                inputHandled = true;
                return;
            }

            if(!keyNavigation) return;

            if(focusedIndex != -1)
            {
                if(isKey(key, 72))
                {
                    performAction(focusedIndex, 0, 1);
                    return;
                }

                if(focusedIndex != -1 && items[focusedIndex].type == 1)
                {
                    if(isKey(key, 131076))
                    {
                        performAction(focusedIndex, 1, 1);
                        return;
                    }

                    if(isKey(key, 131078))
                    {
                        performAction(focusedIndex, 2, 1);
                    }
                }
            }
        }
    }

    // Eased interpolation from start to end over duration, clamped to the range between them.
    private static int interpolate(int start, int end, int elapsed, int duration)
    {
        if(elapsed < 0)
        {
            return start;
        }
        if(elapsed > duration)
        {
            return end;
        }

        // eased is 2e - e*e/d, an ease-out curve that starts fast and slows to a stop at duration.
        // With duration 500 and elapsed 250, eased is 375, three quarters of the way. Reaching
        // this line with elapsed 0 and duration 0 divides by zero, so duration must be positive.
        int eased = elapsed * (-(elapsed << 8) / duration + 512) >> 8;
        int value = (start * (duration - eased) + end * eased) / duration;
        // The clamps keep integer rounding from landing outside the range between start and end.
        if(value < (start < end ? start : end))
        {
            value = start < end ? start : end;
        }
        if(value > (start > end ? start : end))
        {
            value = start > end ? start : end;
        }
        return value;
    }

    private static void removeItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            for(int e = 0; e < effectCount; e++)
            {
                if(id == 0)
                {
                    effects[e] = null;
                    for(int k = e; k < effectCount - 1; k++)
                    {
                        effects[k] = effects[k + 1];
                    }
                    effectCount--;
                    // Steps back so the entry shifted into slot e is checked too.
                    e--;
                }
            }

            releaseItem(items[index]);
            items[index] = null;
            for(int k = index; k < itemCount - 1; k++)
            {
                items[k] = items[k + 1];
            }

            int position;
            // The removed index is looked up before itemCount shrinks.
            for(position = 0; position < itemCount && drawOrder[position] != index; position++) {}
            for(int k = position; k < itemCount - 1; k++)
            {
                drawOrder[k] = drawOrder[k + 1];
            }
            itemCount--;

            // Every later item moved down one slot, so the draw order and the stored indices above
            // the removed one are renumbered.
            for(int k = 0; k < itemCount; k++)
            {
                if(drawOrder[k] > index)
                {
                    drawOrder[k]--;
                }
            }

            if(focusedIndex == index)
            {
                focusedIndex = -1;
            }
            if(focusedIndex > index)
            {
                focusedIndex--;
            }
            if(pressedIndex > index)
            {
                pressedIndex--;
            }
            if(defaultIndex > index)
            {
                defaultIndex--;
            }
            if(selectedIndex > index)
            {
                selectedIndex--;
            }
        }
    }

    private static int findItem(int id)
    {
        for(int k = 0; k < itemCount; k++)
        {
            if(items[k].id == id)
            {
                return k;
            }
        }
        return -1;
    }

    private static void moveItem(int id, int x, int y, int requestedWidth, int requestedHeight)
    {
        int index = findItem(id);
        if(index == -1) return;

        items[index].anchorX = x;
        items[index].anchorY = y;
        items[index].width = 26;
        items[index].height = 36;
        layoutItem(items[index]);

        // Bounds are rebuilt from scratch, because the moved item may have defined the old
        // extremes.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        for(int k = 0; k < itemCount; k++)
        {
            MenuItem item = items[k];
            int left = getItemX(k);
            int top = getItemY(k);
            int right = left + item.width;
            int bottom = top + item.height;
            if(left < boundsLeft)
            {
                boundsLeft = left;
            }
            if(top < boundsTop)
            {
                boundsTop = top;
            }
            if(right > boundsRight)
            {
                boundsRight = right;
            }
            if(bottom > boundsBottom)
            {
                boundsBottom = bottom;
            }
        }
    }

    // Computes the item's top-left corner from its anchor point and anchor flags.
    private static void layoutItem(MenuItem item)
    {
        int anchor = item.anchor;
        int flags = item.flags;
        int shiftX = 0;
        int shiftY = 0;
        if((flags & 0x10) == 0)
        {
            if((anchor & 8) != 0)
            {
                shiftX = 2;
            }
            if((anchor & 1) != 0)
            {
                shiftX = 1;
            }
            // Flag 8 (and flag 2 for y) flips the shift so the item extends from the anchor the
            // other way.
            if((flags & 8) != 0)
            {
                shiftX = -shiftX;
            }
        }
        else
        {
            if((anchor & 4) != 0)
            {
                shiftX = 1;
            }
            if((anchor & 8) != 0)
            {
                shiftX = -1;
            }
        }

        if((flags & 0x20) == 0)
        {
            if((anchor & 0x20) != 0)
            {
                shiftY = 2;
            }
            if((anchor & 2) != 0)
            {
                shiftY = 1;
            }
            if((flags & 2) != 0)
            {
                shiftY = -shiftY;
            }
        }
        else
        {
            if((anchor & 0x10) != 0)
            {
                shiftY = 1;
            }
            if((anchor & 0x20) != 0)
            {
                shiftY = -1;
            }
        }

        // The shifts count half sizes: 2 moves back a full width, 1 half a width. A right-anchored
        // item 26 wide at anchorX 100 starts at 74. Within each branch the later test overrides an
        // earlier one when both anchor bits are set.
        item.x = item.anchorX - (shiftX * item.width >> 1);
        item.y = item.anchorY - (shiftY * item.height >> 1);
    }

    private static void raiseItem(int id)
    {
        int depth = Integer.MAX_VALUE;
        int index = findItem(id);
        if(index != -1)
        {
            int previousDepth = items[index].depth;
            items[index].depth = depth;
            // Resorting is needed only when depth grows, because sortDrawOrder can only move an
            // entry later. MAX_VALUE puts the item at the end of the draw order.
            if(depth > previousDepth)
            {
                resortItem(index);
            }
        }
    }

    // Moves the entry at the given position further back in the draw order until depths are sorted.
    private static void sortDrawOrder(int position)
    {
        int moved = drawOrder[position];
        int end;
        // Moves the entry later past every entry whose depth is less than or equal to its own. It
        // lands after items of equal depth. Depths [5,1,2,5,7] moving position 0 become
        // [1,2,5,5,7], with the moved entry fourth. This only moves entries later, so the rest of
        // drawOrder must already be sorted by ascending depth.
        for(end = position + 1; end < itemCount && items[moved].depth >= items[drawOrder[end]].depth; end++) {}
        for(int k = position; k < end - 1; k++)
        {
            drawOrder[k] = drawOrder[k + 1];
        }
        drawOrder[end - 1] = moved;
    }

    private static void resortItem(int index)
    {
        for(int k = 0; k < itemCount; k++)
        {
            if(drawOrder[k] == index)
            {
                sortDrawOrder(k);
                return;
            }
        }
    }

    private static void addItem(MenuItem template, int anchor, boolean pinned)
    {
        template.anchorX = template.x;
        template.anchorY = template.y;
        template.anchor = anchor;
        layoutItem(template);

        items[itemCount] = new MenuItem();
        items[itemCount].cache = new int[12];
        for(int k = 0; k < 12; k++)
        {
            items[itemCount].cache[k] = Integer.MIN_VALUE;
        }

        MenuItem copy = items[itemCount];
        copy.type = template.type;
        copy.id = template.id;
        copy.index = template.index;
        copy.flags = template.flags;
        copy.anchor = template.anchor;
        copy.x = template.x;
        copy.y = template.y;
        copy.width = template.width;
        copy.height = template.height;
        copy.text = template.text;
        copy.mode = template.mode;
        copy.horizontal = template.horizontal;
        copy.vertical = template.vertical;
        // The values array is copied, so the template's array can be dropped or reused afterwards.
        if(template.values != null)
        {
            copy.values = new int[template.values.length];
            for(int k = 0; k < template.values.length; k++)
            {
                copy.values[k] = template.values[k];
            }
        }
        else
        {
            copy.values = null;
        }

        copy.index = itemCount;
        copy.targetIndex = -1;
        copy.visible = true;
        copy.enabled = true;
        copy.redraw = true;
        copy.depth = 0;
        copy.pressed = false;

        // The new item enters at the front of the draw order. sortDrawOrder(0) then moves it
        // behind every item of depth 0 or less, so it ends up last among equal depths. items and
        // drawOrder must have room for one more entry.
        for(int k = itemCount - 1; k >= 0; k--)
        {
            drawOrder[k + 1] = drawOrder[k];
        }
        drawOrder[0] = itemCount;

        copy.pinned = pinned;
        // Pinned items do not widen the content bounds.
        if(!pinned)
        {
            int left = getItemX(itemCount);
            int top = getItemY(itemCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if(left < boundsLeft)
            {
                boundsLeft = left;
            }
            if(top < boundsTop)
            {
                boundsTop = top;
            }
            if(right > boundsRight)
            {
                boundsRight = right;
            }
            if(bottom > boundsBottom)
            {
                boundsBottom = bottom;
            }
        }

        int added = ++itemCount - 1;
        setItemFlag(added, 6, false);
        sortDrawOrder(0);
    }

    private static void releaseItem(MenuItem item)
    {
        if(item.values != null)
        {
            item.values = null;
        }
        item.text = null;
        item.cache = null;
    }
}
