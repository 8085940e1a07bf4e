import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intData;
    private static int stateValue;
    private static int auxValue;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] dataBuffer = new byte[169232];
    private static int chunkStart;
    private static int chunkEnd;
    private static byte[] backBuffer = new byte[169232];
    private static int bufferPosition = 0;
    private static byte[] resourceData;
    private static Player player;
    private static boolean audioFlag = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static Font font = Font.getFont(0, 0, 8);
    private static int activeIndex = -1;
    /** Current clip rectangle. */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int auxCounter;
    private static int currentTime;
    private static int timerValue;
    /** Time of the last frame, used to derive pointer velocity. */
    private static int frameDelta;
    private static boolean pendingFlag;
    private static int storedValue;
    private static int extraValue;
    private static int limitValue;
    private static int indexValue;
    private static int modeValue;
    private static int[] rectValues = new int[4];
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[204];
    private static boolean readyFlag = false;
    private static boolean busyFlag;
    private static int[] slotValues = new int[20];
    private static boolean[] slotFlags = new boolean[20];
    private static boolean activeFlag;
    private static boolean pausedFlag = false;
    private static boolean dirtyFlag;
    private static boolean visibleFlag;
    private static boolean soundFlag;
    private static boolean menuOpen;
    private static int[] menuStack = new int[5];
    private static int menuDepth;
    private static boolean overlayActive;
    private static UiItem[] overlays;
    private static int overlayCount;
    private static boolean uiChanged;
    private static boolean uiClicked;
    /** Bounding box of the scrollable content. */
    private static int contentMinX;
    private static int contentMaxX;
    private static int contentMinY;
    private static int contentMaxY;
    private static int widgetCount;
    private static Widget[] widgets;
    private static int[] drawOrder;
    private static int hoverWidget;
    private static int focusedWidget;
    private static boolean uiSuspended;
    private static int pressedWidget;
    private static boolean refreshNeeded;
    private static boolean refreshLocked;
    private static boolean keyFocus;
    private static boolean inputBlocked;
    private static boolean focusClearable;
    private static int pressStartX;
    private static int pressStartY;
    private static boolean pointerDown;
    private static int pendingEffect;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int draggedWidget;
    private static boolean dragMoved;
    private static boolean uiPainted;
    private static int scrollX;
    private static int scrollY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    /** Viewport in which scrolled widgets are shown. */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean viewDragging;
    private static boolean scrollEnabled;
    private static int scrollMargin;
    private static int scrollDuration;
    private static int viewDragX;
    private static int viewDragY;
    private static int pageScroll;
    private static int dragEffect;
    private static int pageCount;
    private static int markerShiftX;
    private static int markerShiftY;
    private static int slotWidth;
    private static int markerX;
    private static int markerY;
    private static int markerImage;
    private static int pageIndex;
    private static short[] sineTable;
    /** Arrow positions in fixed point (shifted by 11). */
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int arrowsY;
    private static int wheelCount;
    private static int wheelSelection;
    private static int wavePhase;

    private static void resetUi() {
        for (int i = 0; i < widgetCount; i++) {
            disposeWidget(widgets[i]);
            widgets[i] = null;
        }
        widgetCount = 0;
        focusedWidget = -1;
        hoverWidget = -1;
        keyFocus = false;
        pendingEffect = 0;
        focusClearable = true;
        if (uiSuspended) {
            for (int i = 0; i < widgetCount; i++) {
                setWidgetState(i, 6, false);
            }
        }
        uiSuspended = false;
        overlayActive = false;
        for (int i = 0; i < overlayCount; i++) {
            overlays[i] = null;
        }
        overlayCount = 0;
        refreshNeeded = true;
        refreshLocked = false;
        scrollMargin = 0;
        scrollDuration = 400;
        pointerDown = false;
        scrollEnabled = false;
        // The viewport returns to the whole screen.
        int width = screenWidth;
        int height = screenHeight;
        viewX = 0;
        viewY = 0;
        viewWidth = width;
        viewHeight = height;
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollY = 0;
        scrollX = 0;
        viewDragging = false;
        inputBlocked = false;
        refreshNeeded = true;
        dragMoved = false;
        // Min starts at the largest int and max at the smallest, so the box holds no extent yet.
        contentMinX = Integer.MAX_VALUE;
        contentMinY = Integer.MAX_VALUE;
        contentMaxX = Integer.MIN_VALUE;
        contentMaxY = Integer.MIN_VALUE;
    }

    // The label is not stored; the widget is created without one.
    private static void addButton(int id, String label, int reserved1, int reserved2, int x, int y, int reserved3,
            int reserved4) {
        Widget widget = new Widget();
        widget.type = 0;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        // Size is fixed at 150 by 150 whatever the label.
        widget.width = 150;
        widget.height = 150;
        widget.label = null;
        widget.flags = 1;
        // Anchor 6 has bit 4 set, so x is measured from the left edge. It has neither 1 nor 0x20,
        // so y is measured up from the bottom as screenHeight - y.
        widget.anchor = 6;
        widget.params = null;
        widget.draggableX = false;
        widget.draggableY = false;
        addWidget(widget, 3, false);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    // Bits 0x4000000 / 0x8000000 shift the widget by a multiple of the content width.
    private static int widgetBaseX(int ref) {
        int contentWidth = contentMaxX - contentMinX;
        int shift = 0;
        // The shift is four times the content width: a width of 100 gives -400 or 400. With both
        // bits set, the positive shift wins.
        if ((ref & 0x4000000) != 0) {
            shift = -contentWidth << 2;
        }
        if ((ref & 0x8000000) != 0) {
            shift = contentWidth << 2;
        }
        // Clearing bits 24 to 27 leaves the widget index.
        int index = ref & 0xf0ffffff;
        int width = widgets[index].width;
        // Anchor bit 4 takes x from the left edge. Bit 0x10 centres the widget with x as an
        // offset: screenWidth 240, x 10 and width 50 give 105. Otherwise x is the distance of the
        // left edge from the right screen edge.
        if ((widgets[index].anchor & 4) != 0) {
            return widgets[index].x + shift;
        }
        if ((widgets[index].anchor & 0x10) != 0) {
            return (screenWidth >> 1) + widgets[index].x - (width >> 1) + shift;
        }
        return screenWidth - widgets[index].x + shift;
    }

    // Bits 0x1000000 / 0x2000000 shift the widget by a multiple of the content height.
    private static int widgetBaseY(int ref) {
        int contentHeight = contentMaxY - contentMinY;
        int shift = 0;
        if ((ref & 0x1000000) != 0) {
            shift = -contentHeight << 2;
        }
        if ((ref & 0x2000000) != 0) {
            shift = contentHeight << 2;
        }
        int index = ref & 0xf0ffffff;
        int height = widgets[index].height;
        // Anchor bit 1 takes y from the top. Bit 0x20 centres the widget with y as an offset.
        // Otherwise y is measured from the bottom edge.
        if ((widgets[index].anchor & 1) != 0) {
            return widgets[index].y + shift;
        }
        if ((widgets[index].anchor & 0x20) != 0) {
            return (screenHeight >> 1) + widgets[index].y - (height >> 1) + shift;
        }
        return screenHeight - widgets[index].y + shift;
    }

    private static int widgetScreenX(int ref) {
        int index = ref & 0xf0ffffff;
        // Fixed widgets ignore scrolling. The index passed on has the shift bits removed, so
        // screen positions never include the content shift.
        if (!widgets[index].fixedPosition) {
            return widgetBaseX(index) + currentScrollX();
        }
        return widgetBaseX(index);
    }

    private static int widgetScreenY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!widgets[index].fixedPosition) {
            return widgetBaseY(index) + currentScrollY();
        }
        return widgetBaseY(index);
    }

    // Topmost widget under the point; scrolled widgets only count inside the viewport.
    private static int widgetAt(int x, int y) {
        // drawOrder is walked backwards so the widget drawn last, the topmost, wins. Fixed widgets
        // are hit anywhere on screen, others only inside the viewport.
        for (int i = widgetCount - 1; i >= 0; i--) {
            int index = drawOrder[i];
            int width = widgets[index].width;
            int height = widgets[index].height;
            if (x >= widgetScreenX(index) && y >= widgetScreenY(index) && x < widgetScreenX(index) + width
                    && y < widgetScreenY(index) + height
                    && (x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight
                    && !widgets[index].fixedPosition || widgets[index].fixedPosition)) {
                return index;
            }
        }
        return -1;
    }

    private static void focusById(int id) {
        if (id == -1) {
            setFocus(-1);
        }
        int index;
        if ((index = findWidget(id)) != -1) {
            setFocus(index);
        }
    }

    private static void setFocus(int index) {
        // Focus cannot be cleared while focusClearable is false. The old widget gets state 5 and
        // the new one state 4. An index of -1 is ignored by setWidgetState.
        if (index == -1 && !focusClearable) {
            return;
        }
        if (focusedWidget != index) {
            int previous = focusedWidget;
            focusedWidget = index;
            setWidgetState(previous, 5, false);
            setWidgetState(focusedWidget, 4, false);
        }
        if (index != -1) {
            scrollToWidget(index);
        }
    }

    private static void onPointerPressed() {
        if (pointerDown) {
            return;
        }
        // pointerDown is set before the inputBlocked check, so a later release is still paired
        // with this press.
        pointerDown = true;
        if (inputBlocked) {
            return;
        }
        setKeyControl(false);
        int x = pointerX;
        int y = pointerY;
        pressStartX = x;
        lastPointerX = x;
        pressStartY = y;
        lastPointerY = y;
        int index;
        // Pressing a disabled widget changes nothing. Pressing empty space (-1) tries to clear
        // focus.
        if ((index = widgetAt(x, y)) != -1 && !widgets[index].enabled) {
            return;
        }
        setFocus(index);
        // pressedWidget takes the resulting focus. When focus may not be cleared, that is still
        // the old widget.
        pressedWidget = focusedWidget;
        draggedWidget = -1;
        setWidgetState(index, 2, false);
    }

    private static void setWidgetState(int index, int state, boolean forced) {
        // Calls are ignored while the UI is suspended or for index -1. A disabled widget accepts
        // only state 7.
        if (!uiSuspended && index >= 0) {
            if (!widgets[index].enabled && state != 7) {
                return;
            }
            uiChanged = true;
            if (state == 1) {
                uiClicked = true;
            }
            widgets[index].state = state;
            widgets[index].stateTime = currentTime;
            // stateTimes is indexed by state - 1, so state must be at least 1 and within the
            // array's length.
            widgets[index].stateTimes[state - 1] = currentTime;
            switch (state) {
                case 1:
                    // State 1 is a click. With flag bit 1 set, the click acts on the widget's id.
                    if ((widgets[index].flags & 1) != 0) {
                        int id = widgets[index].id;
                        int found = -1;
                        for (int i = 0; i < widgetCount; i++) {
                            if (widgets[i].id == id) {
                                found = i;
                                break;
                            }
                        }
                        if (found >= -1 && !widgets[found].enabled) {
                            return;
                        }
                        // Ids 0x10000000 to 0x10000002 tear down the UI and open screens 15, 16
                        // and 14.
                        if (id == 268435456) {
                            resetUi();
                            openScreen(15, 1);
                        } else if (id == 268435457) {
                            resetUi();
                            openScreen(16, 1);
                        } else if (id == 268435458) {
                            resetUi();
                            openScreen(14, 1);
                        }
                        // Ids 1 and 2 are the wheel's left and right arrows.
                        switch (id) {
                            case 1:
                                if (wheelCount > 1) {
                                    previousWheelItem(0);
                                }
                                return;
                            case 2:
                                if (wheelCount > 1) {
                                    nextWheelItem(0);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 6:
                    return;
                // States 9 and 10 end and start a widget drag (from endWidgetDrag and
                // handlePointer). State 11 marks a value change posted by updateUi.
                case 9:
                    setWidgetDragging(widgets[index].id, false);
                    break;
                case 10:
                    setWidgetDragging(widgets[index].id, true);
                    return;
                case 11:
                    break;
                default:
                    return;
            }
        }
    }

    private static void setWidgetDragging(int id, boolean dragging) {
        int index;
        if ((index = findWidget(id)) != -1) {
            widgets[index].dragging = dragging;
            if (dragging) {
                widgets[index].dragStartX = pointerX;
                widgets[index].dragStartY = pointerY;
            }
            if (widgets[index].type == 1) {
                Widget wheel = widgets[index];
                if (dragging) {
                    // params[5] keeps the value at drag start. dragging is cleared only for this
                    // read and then restored.
                    if (!dragMoved) {
                        wheel.params[12] = 1;
                    }
                    wheel.dragging = false;
                    wheel.params[5] = widgetValue(index);
                    wheel.dragging = true;
                    return;
                }
                // An effect recorded during the drag is applied once on release and then cleared.
                if (pendingEffect != 0) {
                    applyEffect(pendingEffect, true);
                    pendingEffect = 0;
                }
                // A drag that began without more than 10 px of horizontal travel leaves params[12]
                // set. It then ends as a tap, with no fling and no snap.
                int tapped = 0;
                if (wheel.params[12] != 0) {
                    tapped = 1;
                }
                wheel.params[12] = 0;
                if (tapped == 0) {
                    // Fling: project the release velocity and snap to a whole step.
                    wheel.dragging = true;
                    int velocity;
                    if (wheel.params[6] != 0) {
                        velocity = wheel.velocityY;
                    } else {
                        velocity = wheel.velocityX;
                    }
                    // Wheel values are fixed point with 10 fraction bits, so one step is 1024.
                    // Adding 512 before ">> 10" rounds to the nearest step. "+" binds tighter than
                    // ">>", so each whole sum is shifted.
                    int start = wheel.params[5] + 512;
                    int current = widgetValue(index) + 512 >> 10;
                    // sign is the drag direction relative to the value at drag start. bias pushes
                    // the target that way by half a step less params[13]. Example: start 2048,
                    // value now 2200, no velocity, params[13] 0: current is 2, but target is (2200
                    // + 512 + 512) >> 10 = 3.
                    int sign = widgetValue(index) + 512 - start >= 0 ? 1 : -1;
                    int bias = sign * (512 - wheel.params[13]);
                    // The release velocity, scaled by params[7] and divided by 1024, is subtracted
                    // before rounding, so a faster fling moves the target further.
                    int target = widgetValue(index) + 512 - (wheel.params[7] * velocity >> 10) + bias >> 10;
                    int maxSteps;
                    // A positive params[11] caps how many steps one fling may travel from the
                    // current step. Zero or less means no cap.
                    if ((maxSteps = wheel.params[11]) > 0
                            && (current - target < 0 ? -(current - target) : current - target) > maxSteps) {
                        if (target - current < 0) {
                            target = current - maxSteps;
                        } else {
                            target = current + maxSteps;
                        }
                    }
                    wheel.params[5] = widgetValue(index);
                    wheel.dragging = false;
                    scrollWidgetTo(index, target);
                }
            }
        }
    }

    private static void onPointerReleased() {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        if (inputBlocked) {
            return;
        }
        if (viewDragging) {
            viewDragging = false;
        }
        int index = widgetAt(pointerX, pointerY);
        // Without a widget drag, releasing over the focused widget is a click. Releasing elsewhere
        // cancels a pressed widget (state 3) and drops focus.
        if (draggedWidget == -1) {
            if (focusedWidget == index) {
                setWidgetState(index, 1, false);
            } else {
                if (focusedWidget != -1 && widgets[focusedWidget].state == 2) {
                    setWidgetState(focusedWidget, 3, false);
                }
                setFocus(-1);
            }
        } else {
            endWidgetDrag();
        }
        hoverWidget = -1;
        dragMoved = false;
    }

    private static void endWidgetDrag() {
        if (draggedWidget != -1) {
            setWidgetState(draggedWidget, 9, false);
            draggedWidget = -1;
        }
        dragMoved = false;
    }

    private static void updateUi() {
        if (inputBlocked) {
            // Blocked input drops focus on every update.
            focusById(-1);
        }
        if (scrollEnabled) {
            // Keep the focused widget inside the viewport.
            if (focusedWidget != -1 && !widgets[focusedWidget].fixedPosition) {
                int index;
                int left = widgetBaseX(index = focusedWidget) + scrollX;
                int top = widgetBaseY(index) + scrollY;
                int width = widgets[index].width;
                int height = widgets[index].height;
                int shiftX = 0;
                int shiftY = 0;
                // The right and bottom checks run first and the left and top checks last. For a
                // widget larger than the viewport, the left or top edge therefore wins. Example:
                // viewY 0, viewHeight 320, margin 10, top 300, height 40 gives shiftY -30.
                if (left + width + scrollMargin > viewX + viewWidth) {
                    shiftX = viewX + viewWidth - left - width - scrollMargin;
                }
                if (top + height + scrollMargin > viewY + viewHeight) {
                    shiftY = viewY + viewHeight - top - height - scrollMargin;
                }
                if (left - scrollMargin < viewX) {
                    shiftX = viewX - left + scrollMargin;
                }
                if (top - scrollMargin < viewY) {
                    shiftY = viewY - top + scrollMargin;
                }
                int targetX = clampScrollX(scrollX + shiftX);
                int targetY = clampScrollY(scrollY + shiftY);
                if (targetX != scrollX || targetY != scrollY) {
                    scrollDuration = 400;
                    // The animation starts from the position currently shown, not the old target,
                    // so retargeting mid-scroll does not jump.
                    scrollFromX = currentScrollX();
                    scrollFromY = currentScrollY();
                    scrollX = targetX;
                    scrollY = targetY;
                    scrollStartTime = currentTime;
                }
            }
            // Dragging scrolls only along axes where the content overflows the viewport. Setting
            // scrollFrom equal to scroll makes the move immediate, with no animation.
            if (viewDragging) {
                int dx = 0;
                int dy = 0;
                if (contentMinX + scrollX < viewX || contentMaxX + scrollX >= viewX + viewWidth) {
                    dx = pointerX - viewDragX;
                }
                if (contentMinY + scrollY < viewY || contentMaxY + scrollY >= viewY + viewHeight) {
                    dy = pointerY - viewDragY;
                }
                int newX = clampScrollX(scrollX + dx);
                int newY = clampScrollY(scrollY + dy);
                scrollX = newX;
                scrollFromX = newX;
                scrollY = newY;
                scrollFromY = newY;
                scrollStartTime = currentTime;
                viewDragX = pointerX;
                viewDragY = pointerY;
            }
        }
        for (int i = 0; i < widgetCount; i++) {
            switch (widgets[i].type) {
                case 1:
                    {
                        Widget wheel = widgets[i];
                        int value;
                        // params[8] caches the last value from currentValueFor, so a change posts
                        // state 11 once.
                        if ((value = currentValueFor(widgets[i].id)) != wheel.params[8]) {
                            setWidgetState(i, 11, false);
                        }
                        // params[6] selects the axis, and a nonzero value uses vertical velocity.
                        // Only a horizontal wheel that has moved records dragEffect, and only once
                        // until it is applied.
                        if (pendingEffect == 0 && dragMoved && wheel.params[6] == 0) {
                            pendingEffect = dragEffect;
                            applyEffect(0, true);
                        }
                        wheel.params[8] = value;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void handlePointer() {
        // Key 57 stands in for the pointer button. Its held state is turned into press and release
        // events here, before any movement is handled.
        if (pointerDown && !isKeyDown(57)) {
            onPointerReleased();
        }
        if (!pointerDown && isKeyDown(57)) {
            onPointerPressed();
        }
        if (inputBlocked) {
            return;
        }
        int x = pointerX;
        int y = pointerY;
        int previousX = lastPointerX;
        int previousY = lastPointerY;
        int index = widgetAt(x, y);
        int previousHover = hoverWidget;
        int dx = x - pressStartX;
        int dy = y - pressStartY;
        // Only horizontal travel beyond 10 px from the press point sets dragMoved. Vertical travel
        // can still start a drag but leaves it false.
        if (pointerDown && (dx < -10 || dx > 10)) {
            dragMoved = true;
        }
        if (pointerDown && draggedWidget == -1) {
            boolean movedX = dx < -10 || dx > 10;
            boolean movedY = dy < -10 || dy > 10;
            if (movedX || movedY) {
                // A widget drag starts only on the focused widget, and only along an axis it
                // allows. Otherwise, with scrolling on, the view itself may be dragged.
                if (index != -1 && (movedX && widgets[index].draggableX || movedY && widgets[index].draggableY)
                        && !viewDragging) {
                    if (index == focusedWidget) {
                        draggedWidget = index;
                        setWidgetState(index, 10, false);
                    }
                } else if (scrollEnabled) {
                    // The view can only be dragged while the content overflows it.
                    boolean scrollable = contentMinY + scrollY < viewY || contentMaxY + scrollY >= viewY + viewHeight
                            || contentMinX + scrollX < viewX || contentMaxX + scrollX >= viewX + viewWidth;
                    if (scrollable && !viewDragging) {
                        viewDragging = true;
                        viewDragX = pointerX;
                        viewDragY = pointerY;
                        // Starting a view drag drops focus, so the release cannot complete a
                        // click.
                        focusById(-1);
                    }
                }
            }
        }
        if (focusedWidget != -1) {
            Widget focused = widgets[focusedWidget];
            int velocityX = 0;
            // Velocity is pixels per 1000 units of frameDelta. A zero frameDelta gives 0 instead
            // of a division by zero. Example: 6 px over a frameDelta of 40 gives 150.
            if (frameDelta != 0) {
                velocityX = 1000 * (x - previousX) / frameDelta;
            }
            focused.velocityX = velocityX;
            int velocityY = 0;
            if (frameDelta != 0) {
                velocityY = 1000 * (y - previousY) / frameDelta;
            }
            focused.velocityY = velocityY;
        }
        // While the pointer is held, sliding onto another widget moves focus and the pressed state
        // along with it.
        if (!viewDragging && draggedWidget == -1 && index != previousHover && pressedWidget != -1) {
            if (pointerDown) {
                setFocus(index);
                if (focusedWidget != -1 && widgets[focusedWidget].state != 3) {
                    setWidgetState(focusedWidget, 3, false);
                }
                setWidgetState(index, 2, false);
            } else if (previousHover == focusedWidget && pointerDown) {
                setWidgetState(previousHover, 3, false);
            }
        }
        lastPointerX = x;
        lastPointerY = y;
        hoverWidget = index;
    }

    private static void paintUi() {
        // Paints at most once until uiPainted is cleared. The caller's clip is saved and restored
        // at the end.
        if (uiPainted) {
            return;
        }
        uiPainted = true;
        if (uiSuspended) {
            return;
        }
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        for (int i = 0; i < widgetCount; i++) {
            int index = drawOrder[i];
            if (widgets[index].visible) {
                if (!widgets[index].fixedPosition) {
                    setClip(viewX, viewY, viewWidth, viewHeight);
                } else {
                    setClip(0, 0, screenWidth, screenHeight);
                }
                switch (widgets[index].type) {
                    case 1:
                        {
                            int id = widgets[index].id;
                            int left = widgetScreenX(index);
                            int top = widgetScreenY(index);
                            int width = widgets[index].width;
                            // The integer part of the value selects the item. The 10-bit fraction
                            // slides the items left by that fraction of the width.
                            int fraction = widgetValue(index) & 0x3ff;
                            int selected = wheelIndex(index, widgetValue(index) >> 10);
                            boolean wraps = widgets[index].params[1] != 0;
                            // A non-wrapping wheel below zero has no selected item.
                            if (!wraps && widgetValue(index) < 0) {
                                selected = -1;
                            }
                            // Example: screenHeight 320 gives bandTop 60 and bandHeight 40.
                            int bandTop = (screenHeight >> 4) + (screenHeight >> 3);
                            int bandHeight = screenHeight >> 3;
                            if (id == 0) {
                                // Draw the selected item and its two neighbours.
                                for (int slot = selected - 1; slot <= selected + 1; slot++) {
                                    int offset = (slot - selected) * width - (fraction * width >> 10);
                                    int item;
                                    // Java's % keeps the sign, so negative slots are wrapped: slot
                                    // -1 with 5 items shows item 4.
                                    if ((item = slot % wheelCount) < 0) {
                                        item += wheelCount;
                                    }
                                    // For a non-negative phase, wavePhase << 7 >> 12 is wavePhase
                                    // / 32 as a table index. The clip is a strip 2 * wave tall,
                                    // centred on the middle of the band.
                                    int wave = sineTable[wavePhase << 7 >> 12] * bandHeight >> 9;
                                    setClip(0, bandTop + (bandHeight >> 1) - wave, screenWidth, wave << 1);
                                    int panelWidth = slotWidth;
                                    // ">>" binds looser than "-", so this is (screenWidth -
                                    // panelWidth) / 2 and centres the panel.
                                    int panelX = left + offset + (screenWidth - panelWidth >> 1);
                                    fillPanel(panelX, bandTop, panelWidth,
                                            screenHeight - 34 - (screenHeight >> 3) - bandTop);
                                    drawSprite(26, panelX + (panelWidth >> 1), bandTop + bandHeight, 3, 0);
                                    // Item labels depend on the menu on top of menuStack. With no
                                    // open menu, no label is drawn.
                                    int menu = 0;
                                    if (menuOpen && menuDepth >= 0) {
                                        menu = menuStack[menuDepth];
                                    }
                                    switch (menu) {
                                        case 19:
                                            {
                                                String[] names = new String[]{texts[34], texts[35], texts[36],
                                                        texts[37], texts[38]};
                                                drawText(4, names[item].toUpperCase(), left + offset + (width >> 1),
                                                        bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                                break;
                                            }
                                        case 21:
                                            drawText(4, texts[item + 89].toUpperCase(), left + offset + (width >> 1),
                                                    bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                            break;
                                        case 22:
                                            drawText(4, new StringBuffer()
                                                    .append(item == 0 ? texts[155]
                                                    : new StringBuffer().append(texts[156]).append(' ').append(item)
                                                    .toString()).toString().toUpperCase(),
                                                    left + offset + (width >> 1),
                                                    bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Moving the marker onto the selected panel adds the distance
                                    // moved to markerShiftX and markerShiftY.
                                    if (item == wheelSelection && wheelCount > 1) {
                                        int newX = panelX + (panelWidth >> 1) - (slotWidth - (screenHeight >> 6) >> 1);
                                        int newY = markerShiftY + (screenHeight >> 6);
                                        int shiftX = newX - markerX;
                                        int shiftY = newY - markerY;
                                        markerX = newX;
                                        markerY = newY;
                                        markerShiftX += shiftX;
                                        markerShiftY += shiftY;
                                    }
                                }
                                // Arrow coordinates carry 11 fraction bits.
                                int leftArrowX = arrowLeftX >> 11;
                                int rightArrowX = arrowRightX >> 11;
                                int arrowTop = arrowsY >> 11;
                                fontHeight(3);
                                if (wheelCount > 1) {
                                    drawSprite(13, leftArrowX - 5, arrowTop, 3, 2);
                                    drawSprite(13, rightArrowX + 5, arrowTop, 3, 0);
                                    // Hotspot y is given from the bottom edge, hence screenHeight
                                    // - arrowTop.
                                    addHotspot(1, leftArrowX - 5, screenHeight - arrowTop, 26, 36);
                                    addHotspot(2, rightArrowX + 5, screenHeight - arrowTop, 26, 36);
                                }
                                drawMarker(markerImage, markerX, markerY, pageScroll >> 10);
                                boolean canGoBack = false;
                                // Going back is possible on page 0 while pageScroll is positive.
                                if (pageIndex > 0 || pageScroll > 0) {
                                    canGoBack = true;
                                }
                                boolean canGoForward = false;
                                if (pageIndex < pageCount - 1) {
                                    canGoForward = true;
                                }
                                drawPageArrows(canGoBack, canGoForward);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClip(savedX, savedY, savedWidth, savedHeight);
    }
}
