package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.RandomBase

class RandomSource: RandomBase() {
    override val random: Random
        get() = ThreadLocalRandom.current()
}
