// Stand-in for the Appboy SDK's IEventSubscriber: hears Appboy events.
package com.appboy.events;

public interface IEventSubscriber<T> {

    void trigger(T event);
}
