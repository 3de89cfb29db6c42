/*
 * Guarded action that perform always runs as kind 1: it stores an event record and then schedules
 * its upload. A throw from persist skips the schedule call.
 */
package com.getcapacitor;

import events.EventContext;
import events.EventRecord;
import guard.GuardedAction;
import scheduling.EventScheduler;

/**
 * Critical task; {@code a} selects which one and {@code b} to {@code d} hold its captured values.
 * Kind 1 stores an event and schedules its upload.
 */
public final class CriticalTask implements GuardedAction {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;

    public CriticalTask(Object first, Object second, Object third, int kind) {
        // first, second and third land in b, c and d, which matches the order DeferredTask passes
        // them: scheduler, context, decorated record.
        a = kind;
        b = first;
        c = second;
        d = third;
    }

    @Override
    public Object perform() {
        // Kind 1 is the only kind built.
        EventScheduler scheduler = (EventScheduler) b;
        EventContext context = (EventContext) c;
        scheduler.eventStore.persist(context, (EventRecord) d);
        scheduler.workScheduler.schedule(context, 1);
        return null;
    }
}
