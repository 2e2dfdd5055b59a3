/*
 * Drives the real login, account and self-registration screens under Robolectric against the
 * server object from AppTest. Each test checks three things together: what the screens show
 * (fragments, dialogs, toasts), the static session in AppUtility, and the remembered account in
 * preferences. Helpers build the flows: startMain opens the main screen, openLogin taps my library
 * and builds the LoginActivity it requested, signIn fills and submits a form, and returnResult
 * hands a finished child's result back to MainActivity. Expired sessions are produced on the
 * server side with store.logout or store.login before the app's next request.
 */
package com.renlavan.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlavan.mylib.ui.AgreementsFragment;
import com.renlavan.mylib.ui.CurrentItemsFragment;
import com.renlavan.mylib.ui.IndexFragment;
import com.renlavan.mylib.ui.LoginActivity;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.MyAccountActivity;
import com.renlavan.mylib.ui.MyFavoriteActivity;
import com.renlavan.mylib.ui.MylibFragment;
import com.renlavan.mylib.ui.PickAddressFragment;
import com.renlavan.mylib.ui.VerificationFragment;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.CipherUtil;
import com.renlavan.mylib.util.PrefUtility;

import libserver.Refused;
import libserver.Store;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login, stored account, self-registration, logout and session expiry. */
public class AccountTest extends AppTest {
    /**
     * PWD is six characters; failedOrRefusedLoginStoresNothing uses the three-character "123" to
     * reach the invalid-password message.
     */
    private static final String CARD = "0440001001", PWD = "123456"; // registered reader 张伟
    private static final String NEW_CARD = "0440001004", NEW_PWD = "888888"; // not yet self-registered

    private MainActivity main;
    private Intent loginIntent;
    private ActivityController<LoginActivity> loginCtl;

    // ---- helpers ----

    private MainActivity startMain() {
        main = start(MainActivity.class);
        settle(300);
        return main;
    }

    private void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Taps my library with nobody logged in; returns the LoginActivity the app started. */
    private LoginActivity openLogin() {
        tap(main, R.id.btn_mylib);
        // getNextStartedActivity removes the intent from the shadow's queue, so openLogin must run
        // right after the tap, and later calls see only newer starts.
        loginIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull("my library opened no screen", loginIntent);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // signIn touches them.
        loginCtl = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        return loginCtl.get();
    }

    private static void signIn(Activity a, String card, String pwd) {
        ((TextView) a.findViewById(R.id.email)).setText(card);
        ((TextView) a.findViewById(R.id.password)).setText(pwd);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    private static Fragment step(FragmentActivity a) {
        // Both MainActivity and LoginActivity host their current page in R.id.container, so this
        // returns whichever step is showing now.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Hands a finished child's result back to MainActivity as Android would. */
    private void returnResult(Intent started, Activity child) {
        assertTrue(child.isFinishing());
        // Delivers the child's result to MainActivity's onActivityResult for the request that
        // started the given intent.
        shadowOf(main).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle(200);
    }

    /** Stores an account as the login screens do (auto-login on, password AES-encrypted as hex). */
    private static void storeAccount(String card, String pwd) throws Exception {
        // Mirrors AppUtility.getAccountPwd: the same "AES" transformation, the MYSEED key, UTF-8
        // bytes and hex text (encodeHex writes lower case, which decodeHex accepts).
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherUtil.MYSEED.getBytes(), "AES"));
        // With login.auto set to "1" and both other keys present, checkMyAccount becomes true.
        PrefUtility.put("login.auto", "1");
        PrefUtility.put("login.username", card);
        PrefUtility.put("login.password", new String(Hex.encodeHex(c.doFinal(pwd.getBytes("UTF-8")))));
    }

    /** Silent login through my library; returns the my-library page. */
    private MylibFragment loginSilently(String card, String pwd) throws Exception {
        storeAccount(card, pwd);
        startMain();
        tap(main, R.id.btn_mylib);
        waitFor("my library shown", () -> step(main) instanceof MylibFragment);
        return (MylibFragment) step(main);
    }

    private Store.Reader reader(String card) {
        return server.store.reader(card);
    }

    private boolean tokenValid() {
        try {
            // True only when the app holds a token and the server maps it to a reader; a Refused
            // from the server counts as invalid.
            return AppUtility.getJwt() != null && server.store.readerOf(AppUtility.getJwt()) != null;
        } catch (Refused e) {
            return false;
        }
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    // ---- jobs ----

    @Test
    public void loginFromMyLibraryStoresAccountAndReturnsToMyLibrary() {
        startMain();
        LoginActivity login = openLogin();
        assertTrue(step(login) instanceof com.renlavan.mylib.ui.LoginFragment);
        signIn(login, CARD, PWD);
        waitFor("login screen closes", login::isFinishing);
        // 1010 is the code asserted both for a normal login and for a finished self-registration,
        // while disagreeing yields 1011.
        assertEquals(1010, shadowOf(login).getResultCode());
        assertEquals(CARD, AppUtility.user.getCardNumber());
        assertTrue("the app's token is the stand-in's", tokenValid());
        assertTrue(AppUtility.checkMyAccount());
        assertEquals(CARD, AppUtility.getAccountName());
        // Reading back the typed password proves that the encrypted form stored by the login
        // screen round-trips.
        assertEquals(PWD, AppUtility.getAccountPwd());

        returnResult(loginIntent, login);
        waitFor("my library shown", () -> step(main) instanceof MylibFragment);
        View page = step(main).getView();
        assertTrue(texts(page).contains("张伟"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void failedOrRefusedLoginStoresNothing() {
        startMain();
        LoginActivity login = openLogin();
        TextView info = login.findViewById(R.id.login_info_message);

        // A wrong password reaches the server and fails there, unlike the refused forms checked
        // below.
        signIn(login, CARD, "999999");
        waitFor("failure shown", () -> info.getText().toString().startsWith("登录失败"));
        assertFalse(login.isFinishing());
        assertNull(AppUtility.user);
        assertFalse(AppUtility.checkMyAccount());
        assertEquals("", AppUtility.getAccountName());

        // The request count is taken before the refused forms: an empty card or an empty password
        // must give the required-field message, "123" must give the invalid-password message, and
        // none of them may send a request.
        int sent = server.requests.size();
        String required = login.getString(R.string.error_field_required);
        String[][] refused = {{"", PWD, required}, {CARD, "", required}, {CARD, "123", login.getString(R.string.error_invalid_password)}};
        for (String[] r : refused) {
            signIn(login, r[0], r[1]);
            settle(200);
            assertEquals(r[0] + "/" + r[1], r[2], info.getText().toString());
        }
        assertEquals("refused forms sent requests", sent, server.requests.size());
        assertFalse(login.isFinishing());
        assertNull(AppUtility.user);
        assertFalse(AppUtility.checkMyAccount());
    }

    @Test
    public void silentLoginWithStoredAccount() throws Exception {
        MylibFragment page = loginSilently(CARD, PWD);
        assertNull("login screen opened", shadowOf(main).getNextStartedActivity());
        assertEquals(CARD, AppUtility.user.getCardNumber());
        assertTrue(tokenValid());
        assertTrue(texts(page.getView()).contains("张伟"));
    }

    @Test
    public void storedAccountWithChangedPasswordAsksForANewLogin() throws Exception {
        // A stored password that differs from the server's makes the silent login fail; auto-login
        // must then be off, so the next tap opens the login screen instead of retrying.
        storeAccount(CARD, "oldpass");
        startMain();
        tap(main, R.id.btn_mylib);
        waitFor("failure dialog", () -> "登录失败，请重新设置您的帐户。".equals(dialogMessage()));
        assertNull(AppUtility.user);
        assertFalse("auto-login still on", AppUtility.checkMyAccount());
        pressOk();
        tap(main, R.id.btn_mylib);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Storing the account again turns auto-login back on, so the same failure path is checked
        // through the pre-pay button.
        storeAccount(CARD, "oldpass");                   // a guarded button tapped again after its login failed
        tap(main, R.id.btn_pre_pay_book);
        waitFor("failure dialog again", () -> "登录失败，请重新设置您的帐户。".equals(dialogMessage()));
        pressOk();
        tap(main, R.id.btn_pre_pay_book);
        next = shadowOf(main).getNextStartedActivity();
        // The null guard turns a missing start into an assertion failure instead of a
        // NullPointerException.
        assertEquals(LoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void selfRegistrationThroughAgreementVerificationAndPickupPoint() {
        startMain();
        LoginActivity first = openLogin();
        signIn(first, NEW_CARD, NEW_PWD);
        waitFor("agreement step", () -> step(first) instanceof AgreementsFragment);
        assertTrue("account stored", AppUtility.checkMyAccount());
        // recreate() destroys and rebuilds the activity the way a rotation does, and the agreement
        // step must still be the current page.
        LoginActivity login = loginCtl.recreate().get(); // turning the device keeps the step
        assertTrue(step(login) instanceof AgreementsFragment);
        tap(login, R.id.button_agree);
        settle(100);
        assertTrue(step(login) instanceof VerificationFragment);
        TextView mobile = login.findViewById(R.id.edit_mobile);
        // The verification step is prefilled with the mobile number the server holds for this
        // reader.
        assertEquals("13800138004", mobile.getText().toString());

        // A ten-digit number is rejected locally: a toast appears and no code is issued for it.
        mobile.setText("1390013900");
        tap(login, R.id.button_get);
        settle(200);
        assertEquals("手机号码为空或格式不正确!", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.lastCode("1390013900"));

        mobile.setText("13900139000");
        tap(login, R.id.button_get);
        waitFor("code sent", () -> server.store.lastCode("13900139000") != null);
        settle(200);
        String code = server.store.lastCode("13900139000");
        TextView vcode = login.findViewById(R.id.edit_vcode);
        // Picks a code that surely differs from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        vcode.setText(code.equals("000000") ? "111111" : "000000");
        tap(login, R.id.button_next);
        assertEquals("验证码不正确，请重试输入!", dialogMessage());
        assertTrue(step(login) instanceof VerificationFragment);
        pressOk();
        vcode.setText(code);
        tap(login, R.id.button_next);
        waitFor("pick-up point step", () -> step(login) instanceof PickAddressFragment);
        // The verified number is copied into the session user before the pick-up step opens.
        assertEquals("13900139000", AppUtility.user.getUserMobile());

        waitFor("districts loaded", () -> ((Spinner) login.findViewById(R.id.spinner_district)).getCount() == 3);
        // Saving before a point is chosen must be refused with a toast and leave the reader
        // unregistered.
        tap(login, R.id.button_save);
        settle(200);
        assertEquals("您的取书点为空，请选择.", ShadowToast.getTextOfLatestToast());
        assertFalse(reader(NEW_CARD).registered);

        Spinner districts = login.findViewById(R.id.spinner_district);
        assertEquals("福田区", districts.getItemAtPosition(1));
        districts.setSelection(1);
        ListView points = login.findViewById(R.id.list1);
        waitFor("福田区's points listed", () -> points.getAdapter().getCount() == 3);
        // Clicking position 1 chooses the district's second point; its name must then appear on
        // the page, and its code is what the server and the session user record.
        points.performItemClick(null, 1, 1);
        assertTrue(texts(step(login).getView()).contains("华强北自助点"));
        tap(login, R.id.button_save);
        waitFor("registered dialog", () -> dialogMessage() != null && dialogMessage().contains("您已经注册成功"));
        Store.Reader r = reader(NEW_CARD);
        assertTrue(r.registered);
        assertEquals("the verified mobile", "13900139000", r.mobile);
        assertEquals("440304", r.district);
        assertEquals("440304002", r.point);
        assertEquals("440304002", AppUtility.user.getUserAppartment());
        pressOk();
        assertTrue(login.isFinishing());
        assertEquals(1010, shadowOf(login).getResultCode());
    }

    @Test
    public void disagreeingCancelsAndForgetsTheStoredAccount() {
        startMain();
        LoginActivity login = openLogin();
        signIn(login, NEW_CARD, NEW_PWD);
        waitFor("agreement step", () -> step(login) instanceof AgreementsFragment);
        // Disagreeing must finish with 1011 and erase the account that sign-in had already stored.
        tap(login, R.id.button_disagree);
        assertTrue(login.isFinishing());
        assertEquals(1011, shadowOf(login).getResultCode());
        assertFalse(AppUtility.checkMyAccount());
        assertEquals("", AppUtility.getAccountName());
        assertFalse(reader(NEW_CARD).registered);
    }

    @Test
    public void logoutFromMyLibrary() throws Exception {
        MylibFragment page = loginSilently(CARD, PWD);
        String jwt = AppUtility.getJwt();
        settle(300);
        page.getView().findViewById(R.id.btn_logout).performClick();
        waitFor("logged-out dialog", () -> "您已登出当前帐号。".equals(dialogMessage()));
        // After logout the server must refuse the old token with code 100.
        try {
            server.store.readerOf(jwt);
            fail("the stand-in still knows the token");
        } catch (Refused e) {
            assertEquals(100, e.code);
        }
        assertNull(AppUtility.user);
        assertNull(AppUtility.getJwt());
        // The logout button is hidden on the page that is still showing.
        assertEquals(View.GONE, page.getView().findViewById(R.id.btn_logout).getVisibility());
        assertFalse("auto-login still on", AppUtility.checkMyAccount());
        pressOk();
        tap(main, R.id.btn_mylib);
        // With no user and auto-login off, my library leads to the login screen again.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens favourites from my library and lets its request be answered; returns to main with its result. */
    private void favouritesAnswered(int resultCode) {
        AdapterView<?> grid = step(main).getView().findViewById(R.id.mylibgrid);
        // Grid item 0 opens favourites. The test starts that activity from the recorded intent,
        // and its own request meets the server-side session state, so it finishes with a session
        // code.
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyFavoriteActivity.class.getName(), started.getComponent().getClassName());
        MyFavoriteActivity fav = start(MyFavoriteActivity.class, started);
        waitFor("favourites closes", fav::isFinishing);
        assertEquals(resultCode, shadowOf(fav).getResultCode());
        returnResult(started, fav);
    }

    @Test
    public void expiredSessionInAnActivityShowsTimeOutAndLogsOut() throws Exception {
        loginSilently(CARD, PWD);
        settle(300);
        // Invalidating the token on the server only, without telling the app, must end favourites
        // with 1013, while a second login elsewhere ends it with 1012.
        server.store.logout(AppUtility.getJwt());
        favouritesAnswered(1013);
        waitFor("time-out dialog", () -> "您当前的连接已过期。请重新登录。".equals(dialogMessage()));
        assertNull(AppUtility.user);
        assertFalse(AppUtility.checkMyAccount());
        pressOk();
        // After OK, MainActivity is back on its index page.
        assertTrue(step(main) instanceof IndexFragment);
    }

    @Test
    public void loginElsewhereInAnActivityShowsTheOtherDialog() throws Exception {
        loginSilently(CARD, PWD);
        settle(300);
        server.store.login(reader(CARD));
        favouritesAnswered(1012);
        waitFor("kicked-off dialog", () -> "您的帐号已经在其他位置登录，您当前的连接已过期。".equals(dialogMessage()));
        assertNull(AppUtility.user);
    }

    @Test
    public void sessionCodesFromAFragment() throws Exception {
        loginSilently(CARD, PWD);
        settle(300);
        server.store.logout(AppUtility.getJwt());
        // The same session codes are reached from a fragment inside MainActivity rather than from
        // a child activity, and the order page stays showing.
        tap(main, R.id.btn_myorder);
        waitFor("time-out dialog", () -> "您当前的连接已过期。请重新登录。".equals(dialogMessage()));
        assertTrue(step(main) instanceof CurrentItemsFragment);
        assertNull(AppUtility.user);
        pressOk();

        // The account is stored again so that tapping my library logs in silently before the
        // second case.
        storeAccount(CARD, PWD);
        tap(main, R.id.btn_mylib);
        waitFor("logged in again", () -> AppUtility.user != null && step(main) instanceof MylibFragment);
        settle(300);
        server.store.login(reader(CARD));
        tap(main, R.id.btn_myorder);
        waitFor("kicked-off dialog", () -> "您的帐号已经在其他位置登录，您当前的连接已过期。".equals(dialogMessage()));
        assertNull(AppUtility.user);
    }

    @Test
    public void myAccountShowsStoredAccountAndStoresWhatWasTyped() throws Exception {
        storeAccount(CARD, PWD);
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals(CARD, ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertEquals(PWD, ((TextView) a.findViewById(R.id.password)).getText().toString());

        // A failed sign-in on the account screen must leave the previously stored account
        // untouched.
        signIn(a, "0440001002", "wrong1");
        waitFor("failure shown", () -> "帐户设置失败！".equals(((TextView) a.findViewById(R.id.login_info_message)).getText().toString()));
        assertEquals(CARD, AppUtility.getAccountName());

        signIn(a, "0440001002", "abc123");
        waitFor("done dialog", () -> "您的帐号已经设置成功！".equals(dialogMessage()));
        assertEquals("0440001002", AppUtility.getAccountName());
        assertEquals("abc123", AppUtility.getAccountPwd());
        assertTrue(AppUtility.checkMyAccount());
        assertTrue(tokenValid());
        pressOk();
        assertTrue(a.isFinishing());
        // After the done dialog is confirmed, the account screen finishes with result code 108.
        assertEquals(108, shadowOf(a).getResultCode());
    }

    @Test
    public void myAccountWithAnotherReaderLoggedInAsksToLogOutFirst() throws Exception {
        loginSilently(CARD, PWD);
        settle(300);
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        signIn(a, "0440001002", "abc123");
        // The question is checked right after the tap without waiting, so it must appear before
        // any request is made.
        assertEquals("当前账号未登出，是否先登出?", dialogMessage());
        pressOk();
        waitFor("done dialog", () -> "您的帐号已经设置成功！".equals(dialogMessage()));
        // After confirming, the session user switches to the new card and that account is the one
        // stored.
        assertEquals("0440001002", AppUtility.user.getCardNumber());
        assertEquals("0440001002", AppUtility.getAccountName());
        assertTrue(AppUtility.checkMyAccount());
    }
}
