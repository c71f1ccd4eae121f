/*
 * Callback receiving the ValidateFieldResultDTO produced by a field validation.
 */
package unnamed;

import com.pelbefen.tasks.entity.ValidateFieldResultDTO;

public interface FieldValidationListener
{
    void onFieldValidated(ValidateFieldResultDTO validationResult);
}
