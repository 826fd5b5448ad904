/* Stand-in for Velocity's API (no registry here serves it): only the members Conduit calls and a host needs. */
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R> {
    R getResult();

    void setResult(R result);

    /** Allowed, or denied with the reason the player is shown. */
    final class ComponentResult {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
