/*
 * Factory whose get() reads its providers on every call and builds a new EventUploader from them.
 * The seven-argument constructor stores context, backend registry, event store, work scheduler,
 * executor and guard in a to f. It fixes g and h to two shared clock providers and keeps the stats
 * store in i. get() casts a to f to Provider before reading them, and reads g to i directly. The
 * one-argument constructor fills c to e with empty lists and keeps the activity in f.
 */
package com.getcapacitor;

import android.content.Context;

import backend.BackendRegistry;
import clock.ClockProviders;
import core.EventStore;
import core.DropStats;
import factory.Factory;
import inject.Provider;
import scheduling.WorkSchedulerProvider;
import app.session.AppSessionHelper;
import support.SupportDelegate;
import sync.SyncGuard;
import time.Clock;
import upload.EventUploader;
import upload.WorkScheduler;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class SharedFactory implements Factory {

    /**
     * a and b are the only fields left non-final among a to f.
     */
    public Object a;
    public Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public Provider g;
    public Provider h;
    public Provider i;

    /**
     * This form leaves a, b and g to i null and puts lists in c to e. get() needs the
     * seven-provider form.
     */
    public SharedFactory(SupportDelegate activity) {
        this.a = null;
        this.b = null;
        this.c = new ArrayList<>();
        this.d = new ArrayList<>();
        this.e = new ArrayList<>();
        this.f = activity;
    }

    public SharedFactory(Provider context, Provider backendRegistry, Provider eventStore,
            WorkSchedulerProvider workScheduler, Provider executor,
            Provider guard, Provider statsStore) {

        // Parameters fill a to f in order; get() reads them in that order.
        this.a = context;
        this.b = backendRegistry;
        this.c = eventStore;
        this.d = workScheduler;
        this.e = executor;
        this.f = guard;

        // g and h are always these shared static providers, never arguments.
        this.g = ClockProviders.defaultClock;
        this.h = ClockProviders.uptimeClock;

        // The stats store is the only provider taken after the guard; it fills the ninth uploader
        // argument.
        this.i = statsStore;
    }

    /**
     * Builds a new {@link EventUploader} from the values of the suppliers.
     *
     * @return The new uploader.
     */
    @Override
    public final Object get() {
        // Every call builds a new uploader. The argument order below must match the EventUploader
        // constructor.
        Context appContextProvider = (Context) ((Provider) a).get();
        BackendRegistry plugins = (BackendRegistry) ((Provider) b).get();
        EventStore eventProvider = (EventStore) ((Provider) c).get();
        // d holds the WorkSchedulerProvider argument; here it is read through Provider and its
        // value cast to WorkScheduler.
        WorkScheduler headerProvider = (WorkScheduler) ((Provider) d).get();
        Executor taskExecutor = (Executor) ((Provider) e).get();
        SyncGuard requestProcessor = (SyncGuard) ((Provider) f).get();

        // g comes from defaultClock and h from uptimeClock; both are cast to Clock and fill the
        // seventh and eighth constructor arguments.
        Clock largeWorkExecutor = (Clock) g.get();
        Clock mainThreadExecutor = (Clock) h.get();
        DropStats statsStore = (DropStats) i.get();

        // Nothing is cached: each call gets new values from every provider and returns a new
        // uploader.
        return new EventUploader(appContextProvider, plugins, eventProvider,
                headerProvider, taskExecutor, requestProcessor,
                largeWorkExecutor, mainThreadExecutor, statsStore);
    }

}
