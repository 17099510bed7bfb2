/*
 * Sets the personal flag, fixed at construction, for each number it is invoked with through the
 * call DAO.
 */
package com.example.data.repository

internal class PersonalForNumberUpdater(
    private val repository: CallRepository,
    private val isPersonal: Boolean
) {
    suspend operator fun invoke(number: String) {
        repository.callDao.setPersonalForNumber(number, isPersonal)
    }
}
