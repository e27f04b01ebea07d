/*
 * Saves the given field configs through the activity's repository when invoked; callers reload
 * afterward.
 */
package com.privevia.app

import com.privevia.app.data.FieldConfigEntity

class UpdateFieldConfigsAction(
    private val activity: MainActivity,
    private val configs: List<FieldConfigEntity>
) {
    suspend operator fun invoke() {
        activity.repository.updateFieldConfigs(configs)
    }
}
