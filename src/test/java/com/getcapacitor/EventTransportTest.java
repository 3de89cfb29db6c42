/*
 * Robolectric tests of the event transport path over a real SqlEventStore database. They cover
 * scheduling decorated events, building an EventUploader through SharedFactory, running
 * SharedCallback work inside the store's runCritical, and SharedCallback's handling of pending
 * requests and service stops. One store object serves as event store, guard and drop-stats store,
 * and rows queries its tables directly to check what was written.
 */
package com.getcapacitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import backend.BackendRegistry;
import clock.ClockProviders;
import events.EventContext;
import events.EventRecord;
import messaging.IntentHandlerService;
import messaging.RequestCache;
import scheduling.EventScheduler;
import scheduling.WorkSchedulerProvider;
import store.SqlEventStore;
import tasks.PendingTask;
import transport.DataBackend;
import upload.EventUploader;
import upload.WorkScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EventTransportTest {

    /**
     * Prints each row as space-separated column values followed by '|'. A blob column prints only
     * its first byte, so a one-byte payload shows as that number.
     */
    private static String rows(SqlEventStore store, String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = store.getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i)[0] : c.getString(i)).append(' ');
                }
                sb.append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void scheduleStoresDecoratedEventInOneTransaction() {
        SqlEventStore store = new SqlEventStore(RuntimeEnvironment.getApplication(), "events.db");
        List<String> scheduled = new ArrayList<>();
        // The scheduler records backend name, attempt and whether a transaction is open when it is
        // called. The expected "cct1true" proves scheduling happens inside the write transaction.
        WorkScheduler work = (ctx, attempt) -> scheduled.add(ctx.backendName + attempt + store.getDatabase().inTransaction());
        // The registered backend appends '!' to the name, which shows that the stored event is the
        // one the backend returned.
        DataBackend renamer = event -> new EventRecord(event.name + "!", event.payload);
        EventScheduler scheduler = new EventScheduler(new BackendRegistry(Map.of("cct", renamer)), store, store, work);
        List<String> logged = new ArrayList<>();
        EventScheduler.logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });

        // The second event names backend x, which is not registered, so it is only logged: it is
        // neither stored nor scheduled.
        new DeferredTask(scheduler, new EventContext("cct"), null, new EventRecord("open", new byte[] {7}), 1).run();
        new DeferredTask(scheduler, new EventContext("x"), null, new EventRecord("lost", new byte[] {8}), 1).run();

        assertEquals("cct open! 7 |", rows(store, "SELECT backend_name, event_name, payload FROM events"));
        assertEquals(List.of("cct1true"), scheduled);
        assertTrue(logged.contains("Transport backend 'x' is not registered"));
    }

    @Test
    public void uploaderFactoryAndStoreTasks() {
        Application app = RuntimeEnvironment.getApplication();
        SqlEventStore store = new SqlEventStore(app, "events.db");
        BackendRegistry registry = new BackendRegistry(Map.of());
        WorkScheduler work = (ctx, attempt) -> { };
        Executor executor = Runnable::run;
        // The store supplier is passed three times, as event store, guard and stats store, so all
        // three uploader fields must be the same object.
        SharedFactory factory = new SharedFactory(() -> app, () -> registry, () -> store, new WorkSchedulerProvider(work),
                () -> executor, () -> store, () -> store);
        EventUploader uploader = (EventUploader) factory.get();
        assertSame(app, uploader.context);
        assertSame(registry, uploader.backendRegistry);
        assertSame(store, uploader.eventStore);
        assertSame(work, uploader.workScheduler);
        assertSame(executor, uploader.executor);
        assertSame(store, uploader.guard);
        assertSame(store, uploader.statsStore);
        // The clocks are not passed to the factory, so the uploader must hold the instances from
        // ClockProviders.
        assertSame(ClockProviders.defaultClock.get(), uploader.wallClock);
        assertSame(ClockProviders.uptimeClock.get(), uploader.uptimeClock);
        // get builds a new uploader on every call instead of caching one.
        assertNotSame(uploader, factory.get());

        for (String name : new String[] {"a", "b", "c"}) {
            store.persist(new EventContext("cct"), new EventRecord(name, new byte[] {1}));
        }
        // With mode 1 and ids [1, 2], those two rows are removed, so of the three persisted events
        // only id 3 remains.
        store.runCritical(new SharedCallback(uploader, 1, List.of(1, 2)));
        assertEquals("3 |", rows(store, "SELECT _id FROM events"));

        // Mode 0 with a source-to-count map adds to the drops table. src1 gets 2 and then 3 for a
        // total of 5, and src2 stays at 1, all under one reason.
        store.runCritical(new SharedCallback(uploader, 0, Map.of("src1", 2, "src2", 1)));
        store.runCritical(new SharedCallback(uploader, 0, Map.of("src1", 3)));
        assertEquals("src1 INVALID_PAYLOD 5 |src2 INVALID_PAYLOD 1 |",
                rows(store, "SELECT source, reason, count FROM drops ORDER BY source"));
    }

    @Test
    public void messagingCallbacks() {
        RequestCache cache = new RequestCache();
        cache.pending.put("k", new PendingTask());
        cache.pending.put("j", new PendingTask());
        PendingTask task = new PendingTask();
        // With a RequestCache, mode 0 removes key k from pending and returns the given task
        // itself, leaving j.
        assertSame(task, new SharedCallback(cache, 0, "k").apply(task));
        assertEquals(Set.of("j"), cache.pending.keySet());

        Intent first = new Intent("first");
        Intent second = new Intent("second");
        // The service is started twice, with ids 1 and 2. Completing the first intent's task
        // leaves it running, and only completing the second one, the latest start, stops it.
        ServiceController<IntentHandlerService> controller = Robolectric.buildService(IntentHandlerService.class).create();
        controller.withIntent(first).startCommand(0, 1);
        controller.withIntent(second).startCommand(0, 2);
        IntentHandlerService service = controller.get();
        new SharedCallback(service, 0, first).onComplete(task);
        assertFalse(shadowOf(service).isStoppedBySelf());
        new SharedCallback(service, 0, second).onComplete(task);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
