tbl = {
  [501] = "Red Potion",
}
