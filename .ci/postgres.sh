#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages if missing, starts its cluster and creates the
# test user and database that the JDBC tests connect to (their defaults match the names here).
set -euo pipefail
DB_USER="${MAPLECAT_TEST_DB_USER:-maplecat}"
DB_PASSWORD="${MAPLECAT_TEST_DB_PASSWORD:-maplecat}"
DB_NAME="${MAPLECAT_TEST_DB_NAME:-maplecat_test}"

if ! command -v pg_lsclusters > /dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

read -r version cluster < <(pg_lsclusters --no-header | awk 'NR==1 {print $1, $2}')
pg_ctlcluster "$version" "$cluster" start || pg_ctlcluster "$version" "$cluster" status

as_postgres() { runuser -u postgres -- "$@"; }
if [ "$(as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != "1" ]; then
	as_postgres psql -c "CREATE USER \"$DB_USER\" PASSWORD '$DB_PASSWORD'"
fi
if [ "$(as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != "1" ]; then
	as_postgres createdb -O "$DB_USER" "$DB_NAME"
fi
