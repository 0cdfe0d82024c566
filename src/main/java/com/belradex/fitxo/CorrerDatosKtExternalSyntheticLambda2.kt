package com.belradex.fitxo
