/*
 * Each constant builds the empty command for its kind. Given the ordinal from a Message's what,
 * values() and command() therefore yield a command to read that Message into.
 */
package unnamed;

/**
 * The kinds of client requests. A Message's what is the ordinal, so client and service must use
 * the same order.
 */
public enum JobType {
    /**
     * Adding or reordering constants changes every later ordinal on both sides.
     */
    CANCEL {
        @Override
        public JobCommand command() {
            return new JobCancelEvent();
        }
    },
    REGISTER {
        @Override
        public JobCommand command() {
            return new ClientRegistration();
        }
    },
    ENQUEUE {
        @Override
        public JobCommand command() {
            return new EnqueueJobEvent();
        }
    },
    SET_MESSAGE {
        @Override
        public JobCommand command() {
            return new JobMessageEvent();
        }
    },
    UNREGISTER {
        @Override
        public JobCommand command() {
            return new ClientUnregistration();
        }
    };

    /** A new, empty command of this kind. */
    public abstract JobCommand command();
}
