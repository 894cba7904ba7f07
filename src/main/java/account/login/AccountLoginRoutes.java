/*
 * Static methods that each take an AccountLoginProvider; every body is empty, so calls have no
 * effect, keep no state and need no order.
 */
package account.login;

import com.common.route.account.AccountLoginProvider;

public final class AccountLoginRoutes {
    public static void registerProvider(AccountLoginProvider provider) {
    }

    public static void attachProvider(AccountLoginProvider provider) {
    }

    /**
     * Username and password are accepted but never read or stored.
     */
    public static void bindCredentials(AccountLoginProvider provider, String username, String password) {
    }

    public static void releaseProvider(AccountLoginProvider provider) {
    }

    public static void selectProvider(AccountLoginProvider provider, String name) {
    }
}
