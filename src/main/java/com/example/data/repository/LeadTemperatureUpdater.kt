/*
 * Applies one fixed lead temperature, passed to the DAO as its enum name, to whatever number it is
 * invoked with.
 */
package com.example.data.repository

import com.example.data.model.LeadTemperature

internal class LeadTemperatureUpdater(
    private val repository: CallRepository,
    private val temperature: LeadTemperature
) {
    suspend operator fun invoke(stored: String) {
        repository.callDao.setLeadTemperatureForNumber(stored, temperature.name)
    }
}
