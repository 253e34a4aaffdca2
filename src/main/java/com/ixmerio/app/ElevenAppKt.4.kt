package com.ixmerio.app
