/*
 * Checks account, password and mobile fields before a user is saved.
 */
package com.telnono.tmssso.core.validator;

import com.jfinal.core.Controller;

public class UserSaveValidator extends JsonValidator {

    @Override
    protected void validate(Controller controller) {
        validateString("userAccount", 1, 16, "账号格式不正确");
        // The regex allows only letters, digits and underscores; together with the length check,
        // an account has 1 to 16 such characters.
        validateRegex("userAccount", "^[0-9a-zA-Z_]{1,}$", "账号格式不正确");
        validateString("password", 6, 16, "密码格式不正确");
        validateMobile("mobile", "手机号码格式不对");
    }

}
