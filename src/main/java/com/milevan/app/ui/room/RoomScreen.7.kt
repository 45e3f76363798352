package com.milevan.app.ui.room
