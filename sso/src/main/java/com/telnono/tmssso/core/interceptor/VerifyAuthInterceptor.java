/*
 * Enforces the VerifyAuth annotation on action methods through Shiro. Methods with no annotation
 * or a blank value always proceed. Unauthenticated subjects are denied, and tokens flagged as
 * manager bypass every check. In the value, "&" requires all listed permissions, "|" requires any
 * one, and otherwise a single permission is checked; commas become underscores first. A denied
 * request gets an HTML span or a JSON body with code 10403, depending on rt, and the action is not
 * invoked.
 */
package com.telnono.tmssso.core.interceptor;

import com.jfinal.aop.Interceptor;
import com.jfinal.aop.Invocation;
import com.jfinal.kit.StrKit;
import com.telnono.tmssso.core.anno.ResultEnum;
import com.telnono.tmssso.core.anno.VerifyAuth;
import com.telnono.tmssso.core.shiro.token.SSOToken;
import com.telnono.tmssso.core.utils.StringUtils;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;

public class VerifyAuthInterceptor implements Interceptor {
    @Override
    public void intercept(Invocation inv) {
        VerifyAuth auth = inv.getMethod().getAnnotation(VerifyAuth.class);
        boolean isPermitted = true;
        if (auth!=null && StrKit.notBlank(auth.value())){
            SSOToken token = SecurityUtils.getSubject().isAuthenticated()
                    ? (SSOToken)SecurityUtils.getSubject().getPrincipal() : null;
            if (token == null) {
                isPermitted = false;
            } else if(!checkSuperMgr(token)){
                // "&" is tested first, so a value containing both "&" and "|" is split only on
                // "&"; for example, "a,b&c" checks isPermittedAll of "a_b" and "c".
                if (auth.value().contains("&")){
                    //全匹配
                    String[] anoStr = auth.value().split("&");
                    // Blank parts are skipped, i counts the kept ones, and copyOf trims the array,
                    // so "a&&b" checks only "a" and "b".
                    String[] anoRes = new String[anoStr.length];int i = 0;
                    for (String item : anoStr) {
                        if (item == null || !StringUtils.isNotBlank(item)) continue;
                        anoRes[i] = item.replace(",","_");
                        i++;
                    }
                    isPermitted = SecurityUtils.getSubject().isPermittedAll(Arrays.copyOf(anoRes, i));
                } else if (auth.value().contains("|")){
                    // The pipe is escaped because split takes a regex; the loop stops at the first
                    // granted permission, and blank items leave the result unchanged.
                    String[] anoStr = auth.value().split("\\|");
                    isPermitted = false;
                    for (String item : anoStr) {
                        if (item != null && StringUtils.isNotBlank(item)) {
                            isPermitted = SecurityUtils.getSubject().isPermitted(item.replace(",","_"));
                        }
                        if (isPermitted) break;
                    }
                } else {
                    isPermitted = SecurityUtils.getSubject().isPermitted(auth.value().replace(",","_"));
                }
            }
            if (!isPermitted){
                if (ResultEnum.HTML.equals(auth.rt())) {
                    inv.getController().renderHtml("<span>用户无权限</span>");
                } else {
                    inv.getController().renderJson("{\"code\":10403,\"msg\":\"用户无权限\"}");
                }
                return;
            }
        }
        inv.invoke();
    }

    /**
     * True only when the token's user DTO reports the manager flag.
     */
    protected Boolean checkSuperMgr(SSOToken ssoToken) {
        Boolean isSuperAdm = false;
        if(ssoToken.getUserDto().getMgr()){
            isSuperAdm = true;
        }
        return isSuperAdm;
    }

}
