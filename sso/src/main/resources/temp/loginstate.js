(function (w) {
    var s = #(loginState);
    w.ssoLoginState = s;
    if (typeof w.onSSOLoginState === "function") {
        w.onSSOLoginState(s);
    }
})(window);
