/*
 * Checks NorneRaService's lifecycle through log lines that logged matches literally. Options are
 * reset before each test and tracking after it. The tests cover handing the visit event action and
 * extras to the location handler, stopping itself when no location key is set, and resetting
 * tracking when the location module has a reported error.
 */
package com.nornera.android.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nornera.android.location.private_.Modules;
import com.nornera.android.location.private_.Services;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.telegram.zchat.Net;

@RunWith(RobolectricTestRunner.class)
public class NorneRaServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        InLocoOptions.reset(app);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        LocationControl.tracking.reset(app);
    }

    private static boolean logged(String tag, String message) {
        // Pattern.quote matters because the expected Bundle text contains brackets and braces,
        // which are regex syntax.
        return Net.logged(tag, Pattern.quote(message));
    }

    @Test
    public void startCommandHandsActionAndExtrasToTheHandler() {
        InLocoOptions.getInstance(app).setLocationKey("loc-key");
        ServiceController<NorneRaService> service = Robolectric.buildService(NorneRaService.class,
                new Intent(LocationActions.ACTION_VISIT_EVENT).putExtra(LocationActions.ACTION_VISIT_EVENT_EXTRAS_LOCATION, "-23.5,-46.6"));
        service.create().startCommand(0, 1);
        assertTrue(logged("NorneRa.Control", "service created"));
        // The handler logs the action followed by the extras Bundle's toString.
        assertTrue(logged("NorneRa.Location", "action " + LocationActions.ACTION_VISIT_EVENT + " Bundle[{" + LocationActions.ACTION_VISIT_EVENT_EXTRAS_LOCATION + "=-23.5,-46.6}]"));

        ShadowLog.clear();
        // A start with an empty intent reaches no handler, so nothing is logged under
        // NorneRa.Location.
        service.withIntent(new Intent()).startCommand(0, 2);
        assertTrue(ShadowLog.getLogsForTag("NorneRa.Location").isEmpty());
        service.destroy();
        assertTrue(logged("NorneRa.Control", "service destroyed"));
    }

    @Test
    public void withoutAHandlerTheServiceStopsItself() {
        NorneRaService service = Robolectric.buildService(NorneRaService.class, new Intent("any.action")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void invalidLocationModuleResetsTracking() {
        InLocoOptions.getInstance(app).setLocationKey("loc-key");
        // With a reported location error, the service logs a tracking reset instead of handling
        // the action, and Modules.location is valid again afterwards.
        Services.getErrorNotifier().notifyError("test", new IllegalStateException("broken"), Modules.location);
        Robolectric.buildService(NorneRaService.class, new Intent("any.action")).create().startCommand(0, 1);
        assertTrue(logged("NorneRa.Control", "tracking reset"));
        assertTrue(ShadowLog.getLogsForTag("NorneRa.Location").isEmpty());
        assertTrue(Modules.location.isValid());
    }
}
