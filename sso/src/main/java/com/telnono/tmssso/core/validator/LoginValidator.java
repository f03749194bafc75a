/*
 * Validates login input, but only when the client.env property names the LOCAL environment.
 */
package com.telnono.tmssso.core.validator;

import com.jfinal.core.Controller;
import com.telnono.tmssso.core.consts.ClientEnvEnum;
import com.telnono.tmssso.core.shiro.utils.PropUtils;

public class LoginValidator extends JsonValidator {

    @Override
    protected void validate(Controller controller) {

        // In any other environment nothing is checked and every request passes this validator.
        if (ClientEnvEnum.LOCAL.name().equals(PropUtils.getValFromPropMap("client.env"))) {

            validateString("userName", 1, 16, "用户名格式不正确");
            validateString("password", 6, 16, "密码格式不正确");
            validateString("capval", 4, 4, "验证码格式不正确");
            // The captcha is checked against the stored value only after the length check has
            // required exactly 4 characters.
            validateCaptcha("capval", "验证码已过期或不正确");
        }

    }

}
