package com.torravik.cubiio2.helper
