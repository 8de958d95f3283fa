CREATE TABLE IF NOT EXISTS orders(id INT, region VARCHAR(20), amount DECIMAL(10,2)) AS SELECT * FROM (VALUES (1, 'north', 12.5), (2, 'south', 7), (3, 'north', 3.25));
