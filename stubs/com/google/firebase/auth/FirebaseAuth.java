// Stand-in for Firebase Authentication's FirebaseAuth (a sign-in service that is not served here).
// A plain stand-in: accounts are kept in memory for the life of the class (one set per class loader,
// so per Robolectric sandbox); results are real play-services-tasks Tasks completed on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {

    /** Told once when registered, then on every sign-in and sign-out (posted on the main looper). */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD = 6;

    /**
     * Accounts exist only in these maps, so they are gone when the class is unloaded, unlike
     * Firebase, which keeps them on its servers.
     */
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, FirebaseUser> byToken = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * The signed-in user is held only in this field and is not restored on a later start, unlike
     * Firebase, which keeps the sign-in on the device.
     */
    private FirebaseUser current;

    private static final class Account {
        final String password;
        final FirebaseUser user;

        Account(String password, FirebaseUser user) {
            this.password = password;
            this.user = user;
        }
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return current;
    }

    public synchronized String getUid() {
        return current == null ? null : current.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return complete(new Attempt() {
            @Override
            public FirebaseUser run() throws Exception {
                // Each failure in these attempts is a plain Exception, unlike Firebase, which
                // fails such tasks with FirebaseAuthException subclasses (malformed address,
                // address in use, weak password, unknown user, wrong password) that callers can
                // tell apart by type.
                if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                    throw new Exception("The e-mail address \"" + email + "\" is not well formed.");
                }
                String key = key(email);
                if (byEmail.containsKey(key)) {
                    throw new Exception("The e-mail address " + email.trim() + " already belongs to an account.");
                }
                if (password == null || password.length() < MIN_PASSWORD) {
                    throw new Exception("The password is too weak: it needs at least " + MIN_PASSWORD + " characters.");
                }
                FirebaseUser user = new FirebaseUser(newUid(), false);
                byEmail.put(key, new Account(password, user));
                return user;
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return complete(new Attempt() {
            @Override
            public FirebaseUser run() throws Exception {
                Account account = email == null ? null : byEmail.get(key(email));
                if (account == null) {
                    throw new Exception("No account has the e-mail address " + email + ".");
                }
                if (!account.password.equals(password)) {
                    throw new Exception("The password is wrong for " + email.trim() + ".");
                }
                return account.user;
            }
        });
    }

    /** Signs in a new anonymous user; if the signed-in user is already anonymous, that user stays. */
    public Task<AuthResult> signInAnonymously() {
        return complete(new Attempt() {
            @Override
            public FirebaseUser run() {
                if (current != null && current.anonymous) {
                    return current;
                }
                return new FirebaseUser(newUid(), true);
            }
        });
    }

    /** One account per credential token: the same token signs in the same user again. */
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return complete(new Attempt() {
            @Override
            public FirebaseUser run() throws Exception {
                String token = credential == null ? null : credential.token();
                if (token == null) {
                    throw new Exception("The credential holds no token.");
                }
                // Any non-null token is accepted and gets an account on first use, unlike
                // Firebase, which checks the token with the provider and fails the task for one
                // that is invalid or expired.
                FirebaseUser user = byToken.get(token);
                if (user == null) {
                    user = new FirebaseUser(newUid(), false);
                    byToken.put(token, user);
                }
                return user;
            }
        });
    }

    public void signOut() {
        synchronized (this) {
            if (current == null) {
                return;
            }
            current = null;
        }
        notifyListeners();
    }

    public synchronized void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        main().post(new Runnable() {
            @Override
            public void run() {
                if (isRegistered(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private interface Attempt {
        FirebaseUser run() throws Exception;
    }

    /** Runs the attempt on the main looper; a success signs the user in, then the task completes. */
    private Task<AuthResult> complete(final Attempt attempt) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        main().post(new Runnable() {
            @Override
            public void run() {
                FirebaseUser user;
                boolean changed;
                try {
                    synchronized (FirebaseAuth.this) {
                        user = attempt.run();
                        changed = current != user;
                        current = user;
                    }
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                if (changed) {
                    notifyListeners();
                }
                source.setResult(new AuthResult());
            }
        });
        return source.getTask();
    }

    private void notifyListeners() {
        final List<AuthStateListener> told;
        synchronized (this) {
            told = new ArrayList<>(listeners);
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : told) {
                    if (isRegistered(listener)) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            }
        });
    }

    private synchronized boolean isRegistered(AuthStateListener listener) {
        return listeners.contains(listener);
    }

    /** The main looper's handler, looked up at each post. */
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
