/*
 * Robolectric tests that build UI pieces directly and check the rules they follow. A BatteryDialog
 * is shown with a listener that records the last dialog, reading and action into fields.
 * BatteryInfoViewModel is fed onEvent calls, and its first menu item is read after one looper
 * pass. Item decorations are measured against a RecyclerView that is laid out by hand at 300 by
 * 600 with six 40-pixel cells. Before each test, setUp calls TestSupport.resetBatteryGuard and
 * pauses the Choreographer, so frames run only when UiTestSupport.idle moves the looper clock.
 */
package com.miterix.batteryguard;

import static com.miterix.batteryguard.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.dialog.BatteryDialog;
import com.miterix.batteryguard.dialog.SpacingItemDecoration;
import com.miterix.batteryguard.presenter.GridDividerDecoration;
import com.miterix.batteryguard.presenter.LinearDividerDecoration;
import com.miterix.batteryguard.viewmodel.BatteryInfoViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/** The rules behind the screens: dialog values, the switch tile's states, list spacing and dividers. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    private Application app;
    private Dialog lastDialog;
    private BatteryReading lastReading;
    /**
     * -1 means no action has been reported yet. The listener in showDialog overwrites all three
     * fields on every action, so a test sees only the latest one.
     */
    private int lastAction = -1;

    @Before
    public void setUp() {
        TestSupport.resetBatteryGuard();
        // With the Choreographer paused, frame callbacks wait for the looper clock to advance
        // instead of running at once.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds, creates and shows a dialog for the given layout and reading, wired to the recording
     * listener. The builder is returned so a test can call onValuePreview on it directly, as the
     * ruler would.
     */
    private BatteryDialog<?> showDialog(int layout, BatteryReading reading) {
        BatteryDialog<?> builder = new BatteryDialog<>(app);
        builder.setLayoutRes(layout).setInfo(reading).setResultListener(new BatteryDialog.OnActionListener() {
            @Override
            public void onAction(Dialog dialog, BatteryReading batteryReading, int action) {
                lastDialog = dialog;
                lastReading = batteryReading;
                lastAction = action;
            }
        });
        // create() must come before show(). The builder keeps the passed reading, so changes it
        // makes show up on the caller's BatteryReading object.
        builder.create().show();
        return builder;
    }

    @Test
    public void chargeLimitPreviewPicksTheFullIconOnlyAtExactly100() {
        BatteryReading reading = new BatteryReading(97, 0, R.mipmap.icon_semi_protection);
        BatteryDialog<?> dialog = showDialog(R.layout.dialog_percent_view, reading);
        // Only the exact text "100" picks the _full icon, and "99" switches it back. The icon
        // follows the value both ways rather than being set once.
        dialog.onValuePreview("100");
        assertEquals(R.mipmap.icon_semi_protection_full, reading.getIconRes());
        dialog.onValuePreview("99");
        assertEquals(R.mipmap.icon_semi_protection, reading.getIconRes());
    }

    @Test
    public void confirmWithoutMovingTheRulerKeepsTheValueAndCancelClosesWithAction0() {
        BatteryReading reading = new BatteryReading(52, 1);
        showDialog(R.layout.dialog_temperature_view, reading);
        // Confirm is tapped without any drag, so the reported reading still holds 52 and the
        // action is 1.
        UiTestSupport.clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog(), app.getString(R.string.app_button_confirm));
        assertEquals(1, lastAction);
        assertEquals(52f, lastReading.getValue(), 0f);
        // Confirm leaves the dialog showing here; only cancel, reported as action 0, dismisses it.
        assertTrue(lastDialog.isShowing());
        UiTestSupport.clickText(lastDialog, app.getString(R.string.app_button_cancel));
        assertEquals(0, lastAction);
        assertFalse(lastDialog.isShowing());
    }

    /**
     * idle(0) still runs one main-looper pass, so posted updates land before the menu list is
     * read. The switch tile is item 0 of that list.
     */
    private UsageRecord switchTile(BatteryInfoViewModel viewModel) {
        idle(0);
        List<UsageRecord> items = viewModel.getMenuItems().getValue();
        return items.get(0);
    }

    @Test
    public void switchTileShowsNormalFastOrOffOnlyWhenConnected() {
        BatteryInfoViewModel viewModel = new BatteryInfoViewModel(app);
        // a device-list event while the service is not bound counts no devices
        TestSupport.setStatic(BatteryServiceClient.class, "instance", null);
        // Event 7 with no devices, followed by event 6 with 90, still gives the disconnection
        // text, because no event 2 with code 18 has come yet.
        viewModel.onEvent(7, 0, null, 0);
        viewModel.onEvent(6, 1, null, 90);
        assertEquals(R.string.app_menu_desc_switch_disconnection, switchTile(viewModel).getDescRes());
        // After event 2 with code 18, each of 80, 90 and -91 picks its own description and icon.
        // 85, which is none of those three, shows the disconnection pair.
        viewModel.onEvent(2, 18, null, 0);
        // Each row is {value passed to event 6, expected description, expected icon}.
        int[][] cases = {{80, R.string.app_menu_desc_switch_normal, R.mipmap.ic_charging_normal},
                {90, R.string.app_menu_desc_switch_fast, R.mipmap.ic_charging_fast},
                {-91, R.string.app_menu_desc_switch_off, R.mipmap.ic_switch_off},
                {85, R.string.app_menu_desc_switch_disconnection, R.mipmap.ic_ble_disconnection}};
        for (int[] c : cases) {
            viewModel.onEvent(6, 1, null, c[0]);
            assertEquals(c[1], switchTile(viewModel).getDescRes());
            assertEquals(c[2], switchTile(viewModel).getIconRes());
        }
    }

    /**
     * Asks the decoration for one child's offsets with a fresh State. The child index equals the
     * adapter position only because all six cells fit in the laid-out list: 2 grid rows of 40 px,
     * or 6 linear rows (240 px), both under 600.
     */
    private Rect offsets(RecyclerView.ItemDecoration decoration, RecyclerView list, int position) {
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, list.getChildAt(position), list, new RecyclerView.State());
        return rect;
    }

    private RecyclerView list(RecyclerView.LayoutManager manager) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new FrameLayout(app);
                view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        // Measure and layout are called by hand so the layout manager attaches child views;
        // without children, getChildAt in offsets would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        return list;
    }

    @Test
    public void gridDividersLeaveTheLastCellOfALineWithoutASideGap() {
        // With three columns, position 2 ends the first line. Its right offset is 0, while its
        // bottom offset matches position 0's.
        RecyclerView grid = list(new GridLayoutManager(app, 3));
        GridDividerDecoration decoration = new GridDividerDecoration(app, 3);
        Rect first = offsets(decoration, grid, 0);
        Rect third = offsets(decoration, grid, 2);
        assertTrue(first.right > 0 && first.bottom > 0);
        assertEquals(0, third.right);
        assertEquals(first.bottom, third.bottom);
    }

    @Test
    public void spacingGivesTopSpaceOnlyToTheFirstItemAndLinearDividersAcceptTwoOrientations() {
        RecyclerView rows = list(new LinearLayoutManager(app));
        SpacingItemDecoration spacing = new SpacingItemDecoration(16);
        // The first item gets 16 above and 16 below; later items, such as position 1, get only the
        // 16 below.
        assertEquals(new Rect(0, 16, 0, 16), offsets(spacing, rows, 0));
        assertEquals(new Rect(0, 0, 0, 16), offsets(spacing, rows, 1));
        // With the second argument 3, position 2 gets 16 left and right plus 16 below, and no top
        // space.
        assertEquals(new Rect(16, 0, 16, 16), offsets(new SpacingItemDecoration(16, 3), rows, 2));
        // A vertical divider adds only a 2-pixel bottom offset. Orientation 5 must be rejected
        // with IllegalArgumentException.
        assertEquals(new Rect(0, 0, 0, 2), offsets(new LinearDividerDecoration(app, LinearLayoutManager.VERTICAL), rows, 3));
        try {
            new LinearDividerDecoration(app, 5);
            throw new AssertionError("orientation 5 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
