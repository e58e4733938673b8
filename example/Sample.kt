/*
 * Computes each shape's area, classifies it as SMALL below 10 or LARGE otherwise, and prints each
 * shape's name with its size.
 */
package example.shapes

import kotlin.math.PI

/** A shape with an area. */
sealed class Shape(val name: String) {
    abstract fun area(): Double

    class Circle(private val radius: Double) : Shape("circle") {
        override fun area() = PI * radius * radius
    }

    class Square(val side: Double) : Shape("square") {
        override fun area(): Double {
            return side * side
        }
    }
}

enum class Size { SMALL, LARGE }

fun classify(shape: Shape): Size {
    val area = shape.area()
    // Circle(1.0) has area about 3.14, so it is SMALL; Square(4.0) has area 16, so it is LARGE.
    if (area < 10.0) {
        // Only small shapes print here, so main prints two lines for each of them.
        println("small ${shape.name}")
        return Size.SMALL
    } else {
        return Size.LARGE
    }
}

fun main() {
    val shapes = listOf(Shape.Circle(1.0), Shape.Square(4.0))
    shapes.forEach { shape ->
        val size = when (classify(shape)) {
            Size.SMALL -> "small"
            else -> "large"
        }
        println("${shape.name}: $size")
    }
}
