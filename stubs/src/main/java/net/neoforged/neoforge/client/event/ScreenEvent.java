/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ScreenEvent: Init.Pre/Post are posted
   around Screen.init with the screen's widget list and add/remove callbacks into it. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<GuiEventListener> add;
        /**
         * Stored but never called here, while NeoForge's Init also offers removeListener, which
         * passes the listener to this callback.
         */
        private final Consumer<GuiEventListener> remove;
        private final List<GuiEventListener> listenerList;

        protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add,
                Consumer<GuiEventListener> remove) {
            super(screen);
            // Copies the list, so widgets later added through addListener do not show up in
            // getListenersList; NeoForge wraps the given list in an unmodifiable view, which does
            // reflect them.
            this.listenerList = Collections.unmodifiableList(new ArrayList<>(listenerList));
            this.add = add;
            this.remove = remove;
        }

        public List<GuiEventListener> getListenersList() {
            return listenerList;
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Pre extends Init implements ICancellableEvent {
            public Pre(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add,
                    Consumer<GuiEventListener> remove) {
                super(screen, list, add, remove);
            }
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add,
                    Consumer<GuiEventListener> remove) {
                super(screen, list, add, remove);
            }
        }
    }
}
