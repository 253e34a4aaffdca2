package com.ixmerio.app.screens
